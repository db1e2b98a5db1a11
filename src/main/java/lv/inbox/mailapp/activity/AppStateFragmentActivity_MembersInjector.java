/*
 * Fills the appConf, prefs and authenticationHelper fields of AppStateFragmentActivity and its
 * subclasses. AppStateFragmentActivity's onCreate triggers it through the component, before
 * setTheme reads prefs. The providers are stored once, when the injector is built. injectMembers
 * takes one value from each provider and passes it to a static setter that assigns the public
 * field.
 */
package lv.inbox.mailapp.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class AppStateFragmentActivity_MembersInjector implements MembersInjector<AppStateFragmentActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  public AppStateFragmentActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
  }

  public static MembersInjector<AppStateFragmentActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    // Only stores the three providers. No value is fetched until injectMembers runs.
    return new AppStateFragmentActivity_MembersInjector(
        appConfProvider, prefsProvider, authenticationHelperProvider);
  }

  @Override
  public void injectMembers(AppStateFragmentActivity instance) {
    // All three fields are set in one pass. Each provider's get is called once per activity
    // instance, and null results are not checked.
    injectAppConf(instance, appConfProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
  }

  public static void injectAppConf(AppStateFragmentActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(AppStateFragmentActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAuthenticationHelper(AppStateFragmentActivity instance,
      AuthenticationHelper authenticationHelper) {
    // The activity reads this helper in onResume to compare accounts, so it must be set before the
    // first resume.
    instance.authenticationHelper = authenticationHelper;
  }
}
