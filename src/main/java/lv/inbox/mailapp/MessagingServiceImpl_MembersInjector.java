/*
 * Fills the injectable fields of a MessagingServiceImpl from five providers. create and the
 * constructor only store the providers. injectMembers then asks each provider for a value and
 * hands it to the matching static setter, which writes straight into the instance's field. The
 * static setters can also be called alone to set a single field. Nothing is cached here, so
 * whether repeated injections share an object depends on each provider.
 */
package lv.inbox.mailapp;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;

public final class MessagingServiceImpl_MembersInjector implements MembersInjector<MessagingServiceImpl> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<PushApiService.Factory> pushServiceFactoryProvider;

  private final Provider<AccountManager> amProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  public MessagingServiceImpl_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider,
      Provider<MailSyncRequester> syncRequesterProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.pushServiceFactoryProvider = pushServiceFactoryProvider;
    this.amProvider = amProvider;
    this.syncRequesterProvider = syncRequesterProvider;
  }

  /**
   * Static factory that just wraps the constructor. It keeps the providers in the given order:
   * prefs, appConf, push factory, account manager, sync requester.
   */
  public static MembersInjector<MessagingServiceImpl> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<PushApiService.Factory> pushServiceFactoryProvider,
      Provider<AccountManager> amProvider,
      Provider<MailSyncRequester> syncRequesterProvider) {
    return new MessagingServiceImpl_MembersInjector(
        prefsProvider, appConfProvider, pushServiceFactoryProvider, amProvider, syncRequesterProvider);
  }

  @Override
  public void injectMembers(MessagingServiceImpl instance) {
    // Each call runs get once per provider, in the order shown. Whatever a provider returns, null
    // included, is written to the field, because no check is made.
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPushServiceFactory(instance, pushServiceFactoryProvider.get());
    injectAm(instance, amProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
  }

  public static void injectPrefs(MessagingServiceImpl instance, Prefs prefs) {
    // The setters assign the target's fields directly, so those fields must stay visible to this
    // package and must not be made private.
    instance.prefs = prefs;
  }

  public static void injectAppConf(MessagingServiceImpl instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPushServiceFactory(MessagingServiceImpl instance,
      PushApiService.Factory pushServiceFactory) {
    instance.pushServiceFactory = pushServiceFactory;
  }

  public static void injectAm(MessagingServiceImpl instance, AccountManager am) {
    instance.am = am;
  }

  public static void injectSyncRequester(MessagingServiceImpl instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }
}
