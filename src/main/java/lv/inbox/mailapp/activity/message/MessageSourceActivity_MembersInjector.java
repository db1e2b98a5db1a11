/*
 * Fills the @Inject fields of MessageSourceActivity from four Providers held since construction.
 * injectMembers first sets the three fields declared on AppStateFragmentActivity through that
 * class's injector, then the two fields that MessageSourceActivity declares itself. Each
 * Provider.get() call happens at injection time, so authenticationHelperProvider is asked twice
 * per injection. The static per-field methods assign one field directly and can also be called on
 * their own.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class MessageSourceActivity_MembersInjector implements MembersInjector<MessageSourceActivity> {
  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  public MessageSourceActivity_MembersInjector(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
  }

  /**
   * Static factory with the same effect as the constructor.
   */
  public static MembersInjector<MessageSourceActivity> create(
      Provider<AppConf> appConfProvider,
      Provider<Prefs> prefsProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider) {
    return new MessageSourceActivity_MembersInjector(
        appConfProvider, prefsProvider, authenticationHelperProvider, serviceBuilderFactoryProvider);
  }

  @Override
  public void injectMembers(MessageSourceActivity instance) {
    // Base-class fields are set before the subclass's own fields.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, appConfProvider.get());
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, prefsProvider.get());
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance,
        authenticationHelperProvider.get());
    // MessageSourceActivity declares its own authenticationHelper field, separate from the
    // base-class one set above, so it gets a second get() here.
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
  }

  public static void injectAuthenticationHelper(
      MessageSourceActivity instance, AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectServiceBuilderFactory(
      MessageSourceActivity instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }
}
