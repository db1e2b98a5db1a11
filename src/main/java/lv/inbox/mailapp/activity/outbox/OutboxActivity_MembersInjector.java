/*
 * Injects the three members that OutboxActivity takes from AppStateFragmentActivity: AppConf,
 * Prefs and AuthenticationHelper. injectMembers resolves each provider once per call and passes
 * the value to AppStateFragmentActivity_MembersInjector's static setters. OutboxActivity declares
 * no injected fields of its own, so nothing else is set here.
 */
package lv.inbox.mailapp.activity.outbox;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

/**
 * The constructor and create take the providers in the order appConf, prefs, authenticationHelper.
 */
@SuppressWarnings("unchecked")
public final class OutboxActivity_MembersInjector implements MembersInjector<OutboxActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  public OutboxActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
  }

  public static MembersInjector<OutboxActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    return new OutboxActivity_MembersInjector(
        appConfProvider, prefsProvider, authenticationHelperProvider);
  }

  /**
   * Every get call happens on each injection, so a second call can replace the values set by the
   * first.
   */
  @Override
  public void injectMembers(OutboxActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(
        instance, authenticationHelperProvider.get());
  }
}
