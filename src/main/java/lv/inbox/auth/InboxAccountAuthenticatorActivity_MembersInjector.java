/*
 * Fills the activity's injected fields from one Provider per field. create and the constructor
 * store the providers. Each injectMembers call then calls get() on every provider once and passes
 * the value to a static helper that assigns the matching public field directly, so the activity's
 * fields must stay public and keep these names and types. Adding or removing an injected field in
 * the activity requires a matching provider, constructor parameter and helper here.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

/**
 * Holds no state besides the providers, so one instance can inject any number of activity
 * instances.
 */
public final class InboxAccountAuthenticatorActivity_MembersInjector implements MembersInjector<InboxAccountAuthenticatorActivity> {
  public final Provider<Prefs> prefsProvider;

  public final Provider<AccountManager> accountManagerProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  public final Provider<UserPrefs.Factory> userPrefsFactoryProvider;

  public final Provider<SyncPermissions> permissionsProvider;

  public final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;

  /**
   * Argument order must match create and the field list; the providers are stored, not called.
   */
  public InboxAccountAuthenticatorActivity_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AccountManager> accountManagerProvider, Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    this.prefsProvider = prefsProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
    this.userPrefsFactoryProvider = userPrefsFactoryProvider;
    this.permissionsProvider = permissionsProvider;
    this.userDataSyncerFactoryProvider = userDataSyncerFactoryProvider;
  }

  /**
   * Static entry point that only forwards to the constructor.
   */
  public static MembersInjector<InboxAccountAuthenticatorActivity> create(
      Provider<Prefs> prefsProvider, Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<UserPrefs.Factory> userPrefsFactoryProvider,
      Provider<SyncPermissions> permissionsProvider,
      Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {
    return new InboxAccountAuthenticatorActivity_MembersInjector(prefsProvider, accountManagerProvider, appConfProvider, serviceBuilderFactoryProvider, notificationRegistrantFactoryProvider, userPrefsFactoryProvider, permissionsProvider, userDataSyncerFactoryProvider);
  }

  @Override
  public void injectMembers(InboxAccountAuthenticatorActivity instance) {
    injectPrefs(instance, prefsProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
    injectUserPrefsFactory(instance, userPrefsFactoryProvider.get());
    injectPermissions(instance, permissionsProvider.get());
    injectUserDataSyncerFactory(instance, userDataSyncerFactoryProvider.get());
  }

  /**
   * Each helper assigns one field and can be called alone to set a single dependency.
   */
  public static void injectPrefs(InboxAccountAuthenticatorActivity instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAccountManager(InboxAccountAuthenticatorActivity instance,
      AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(InboxAccountAuthenticatorActivity instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectServiceBuilderFactory(InboxAccountAuthenticatorActivity instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectNotificationRegistrantFactory(InboxAccountAuthenticatorActivity instance,
      NotificationRegistrant.Factory notificationRegistrantFactory) {
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }

  public static void injectUserPrefsFactory(InboxAccountAuthenticatorActivity instance,
      UserPrefs.Factory userPrefsFactory) {
    instance.userPrefsFactory = userPrefsFactory;
  }

  public static void injectPermissions(InboxAccountAuthenticatorActivity instance,
      SyncPermissions permissions) {
    instance.permissions = permissions;
  }

  public static void injectUserDataSyncerFactory(InboxAccountAuthenticatorActivity instance,
      UserDataSyncer.Factory userDataSyncerFactory) {
    instance.userDataSyncerFactory = userDataSyncerFactory;
  }
}
