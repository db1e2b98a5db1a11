/*
 * Sets the five dependencies of an InboxAccountAuthenticator by writing its fields, taking each
 * value from its own javax.inject Provider. create wraps the providers in an injector, and
 * injectMembers asks every provider for a value on each call and passes it to the matching static
 * setter. The providers are asked in a fixed order: service builder factory, account manager, app
 * configuration, prefs, then authentication helper. Each static setter can also be called alone to
 * set one field to a given value.
 */
package lv.inbox.auth;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class InboxAccountAuthenticator_MembersInjector implements MembersInjector<InboxAccountAuthenticator> {
  public final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public final Provider<AccountManager> accountManagerProvider;

  public final Provider<AppConf> appConfProvider;

  public final Provider<Prefs> prefsProvider;

  public final Provider<AuthenticationHelper> authenticationHelperProvider;

  public InboxAccountAuthenticator_MembersInjector(
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
  }

  /**
   * Only wraps the constructor and does not ask any provider for a value; values are fetched
   * later, in injectMembers.
   */
  public static MembersInjector<InboxAccountAuthenticator> create(
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider) {
    return new InboxAccountAuthenticator_MembersInjector(
        serviceBuilderFactoryProvider,
        accountManagerProvider,
        appConfProvider,
        prefsProvider,
        authenticationHelperProvider);
  }

  /**
   * Calls get() on each provider every time an instance is injected. Whether two authenticators
   * share a value therefore depends on how each provider scopes it, since nothing is cached here.
   */
  @Override
  public void injectMembers(InboxAccountAuthenticator instance) {
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
  }

  /**
   * The setters do no null check, so a null argument is stored in the field as it is.
   */
  public static void injectServiceBuilderFactory(
      InboxAccountAuthenticator instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectAccountManager(
      InboxAccountAuthenticator instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(InboxAccountAuthenticator instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(InboxAccountAuthenticator instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAuthenticationHelper(
      InboxAccountAuthenticator instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }
}
