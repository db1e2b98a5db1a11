/*
 * Dagger members injector that fills in SyncManagment's injected dependencies. injectMembers takes
 * one instance from each provider and passes the app configuration, preferences and authentication
 * helper to the base activity's injector helpers. It then passes the sync permissions through the
 * activity's public setter. Base-class members are set before the activity's own member. Each call
 * pulls fresh values from the providers, so what an activity receives depends on how those
 * bindings are scoped.
 */
package lv.inbox.mailapp.activity.settings;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class SyncManagment_MembersInjector implements MembersInjector<SyncManagment> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<SyncPermissions> permissionsProvider;

  public SyncManagment_MembersInjector(
      Provider<AppConf> appConfProvider, 
      Provider<Prefs> prefsProvider, 
      Provider<AuthenticationHelper> authenticationHelperProvider, 
      Provider<SyncPermissions> permissionsProvider) {  
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.permissionsProvider = permissionsProvider;
  }

  /**
   * Static factory with the same argument order as the constructor.
   */
  public static MembersInjector<SyncManagment> create(
      Provider<AppConf> appConfProvider, 
      Provider<Prefs> prefsProvider, 
      Provider<AuthenticationHelper> authenticationHelperProvider, 
      Provider<SyncPermissions> permissionsProvider) {
    return new SyncManagment_MembersInjector(appConfProvider, prefsProvider, authenticationHelperProvider, permissionsProvider);
  }

  @Override
  public void injectMembers(SyncManagment instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectSetPermissions(instance, permissionsProvider.get());
  }

  public static void injectSetPermissions(SyncManagment instance, SyncPermissions permissions) {
    instance.setPermissions(permissions);
  }
}
