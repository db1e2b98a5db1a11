/*
 * Fills the three @Inject fields of UpdateReceiver from providers. Each injectMembers call takes a
 * value from every provider with get() and hands it to a static inject method, which writes the
 * receiver's field directly. The static methods can also be called on their own to set a single
 * field without providers.
 */
package lv.inbox.mailapp.sync;

import android.accounts.AccountManager;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.util.AppConf;

public final class UpdateReceiver_MembersInjector implements MembersInjector<UpdateReceiver> {
  private final Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider;

  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<AppConf> appConfProvider;

  public UpdateReceiver_MembersInjector(
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider) {  
    this.notificationRegistrantFactoryProvider = notificationRegistrantFactoryProvider;
    this.accountManagerProvider = accountManagerProvider;
    this.appConfProvider = appConfProvider;
  }

  /**
   * Static factory that builds the injector from the same three providers, in the same order as
   * the constructor.
   */
  public static MembersInjector<UpdateReceiver> create(
      Provider<NotificationRegistrant.Factory> notificationRegistrantFactoryProvider,
      Provider<AccountManager> accountManagerProvider,
      Provider<AppConf> appConfProvider) {  
      return new UpdateReceiver_MembersInjector(
          notificationRegistrantFactoryProvider, accountManagerProvider, appConfProvider);
  }

  @Override
  public void injectMembers(UpdateReceiver instance) {  
    // Providers are asked on every injection, so whether the receiver gets a shared or a new
    // instance depends on each provider's binding. Fields are set in order: factory, then account
    // manager, then app conf.
    injectNotificationRegistrantFactory(instance, notificationRegistrantFactoryProvider.get());
    injectAccountManager(instance, accountManagerProvider.get());
    injectAppConf(instance, appConfProvider.get());
  }

  public static void injectNotificationRegistrantFactory(
      UpdateReceiver instance, NotificationRegistrant.Factory notificationRegistrantFactory) {
    // The field is assigned directly, so it must stay visible to this class and cannot be private.
    instance.notificationRegistrantFactory = notificationRegistrantFactory;
  }

  public static void injectAccountManager(
      UpdateReceiver instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectAppConf(
      UpdateReceiver instance, AppConf appConf) {
    instance.appConf = appConf;
  }
}
