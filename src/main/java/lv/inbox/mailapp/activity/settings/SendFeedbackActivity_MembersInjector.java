/*
 * Injects SendFeedbackActivity's dependencies. The inherited appConf, prefs and authentication
 * helper fields are set through AppStateFragmentActivity_MembersInjector's static setters, then
 * the activity's own authenticationHelper and mailerApiServiceFactory. injectMembers calls a
 * provider's get() once per field it fills, so authenticationHelperProvider.get() is called twice:
 * once for the inherited field and once for the subclass field. The two fields receive the same
 * object only if that provider returns the same instance.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class SendFeedbackActivity_MembersInjector implements MembersInjector<SendFeedbackActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider;

  public SendFeedbackActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.mailerApiServiceFactoryProvider = mailerApiServiceFactoryProvider;
  }

  public static MembersInjector<SendFeedbackActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider) {
    return new SendFeedbackActivity_MembersInjector(
        appConfProvider,
        prefsProvider,
        authenticationHelperProvider,
        mailerApiServiceFactoryProvider);
  }

  @Override
  public void injectMembers(SendFeedbackActivity instance) {
    // Inherited fields are set first, then the fields declared in SendFeedbackActivity.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectMailerApiServiceFactory(instance, mailerApiServiceFactoryProvider.get());
  }

  /**
   * These static setters assign without checks and can be used alone to set one field.
   */
  public static void injectAuthenticationHelper(
      SendFeedbackActivity instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectMailerApiServiceFactory(
      SendFeedbackActivity instance, MailerApiService.Factory mailerApiServiceFactory) {
    instance.mailerApiServiceFactory = mailerApiServiceFactory;
  }
}
