/*
 * Fills the five injectable fields of PreferencesActivity.PrefsFragment from Dagger providers. The
 * constructor, or the static create factory, stores one provider per dependency. injectMembers
 * then asks each provider for a value and passes it to the matching static setter, which writes
 * straight into the fragment's field. The order is prefs, app config, authentication helper,
 * service builder factory, then notification registrant factory. injectMembers must run before the
 * fragment reads any of these fields, because until then they hold their default null.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class PreferencesActivity_PrefsFragment_MembersInjector implements MembersInjector<PreferencesActivity.PrefsFragment> {
  /**
   * Each provider is asked for a value on every injectMembers call; whether that gives a new or a
   * shared instance depends on how the provider is bound, not on this class.
   */
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  public PreferencesActivity_PrefsFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
  }

  /**
   * Builds the same injector as the constructor but returns it as the MembersInjector interface,
   * so callers depend only on that type.
   */
  public static MembersInjector<PreferencesActivity.PrefsFragment> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider) {
    return new PreferencesActivity_PrefsFragment_MembersInjector(
        prefsProvider,
        appConfProvider,
        authenticationHelperProvider,
        serviceBuilderFactoryProvider,
        notificationRegistrantFactoryProvider);
  }

  @Override
  public void injectMembers(PreferencesActivity.PrefsFragment instance) {
    // Provider get() calls happen in this order, so any side effects of creating these
    // dependencies also happen in this order.
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
  }

  /**
   * The static setters assign without any check, so passing null leaves the field null. They can
   * be called alone to replace a single dependency, for example in a test.
   */
  public static void injectPrefs(PreferencesActivity.PrefsFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(PreferencesActivity.PrefsFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAuthenticationHelper(
      PreferencesActivity.PrefsFragment instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectServiceBuilderFactory(
      PreferencesActivity.PrefsFragment instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectNotificationRegistrantFactory(
      PreferencesActivity.PrefsFragment instance,
      NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }
}
