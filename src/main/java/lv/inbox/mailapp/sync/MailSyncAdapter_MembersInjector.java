/*
 * Fills the injected fields of MailSyncAdapter from eleven Dagger providers. The injector stores
 * each Provider at construction. injectMembers then draws one value from each provider in a fixed
 * order and passes it to a static setter that assigns the matching field on the adapter directly.
 * Two different ServiceBuilder.Factory types are injected: the imported one from the mailapp
 * retrofit package, and a second from the v2 rest package. The second is written with its full
 * name because the short name is already taken by the import.
 */
package lv.inbox.mailapp.sync;

import android.accounts.AccountManager;
import android.content.ContentResolver;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

public final class MailSyncAdapter_MembersInjector implements MembersInjector<MailSyncAdapter> {
  /**
   * AccountManager and ContentResolver are supplied like any other dependency, from whatever the
   * component binds for them.
   */
  private final Provider<AccountManager> accountManagerProvider;

  private final Provider<ContentResolver> contentResolverProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<Prefs> prefsProvider;

  /**
   * The mailapp retrofit ServiceBuilder.Factory named by the import, not the v2 one held in
   * serviceBuilderFactoryV2Provider.
   */
  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider;

  private final Provider<Logger> loggerProvider;

  private final Provider<FolderSync> folderSyncProvider;

  private final Provider<FolderRepository> folderRepositoryProvider;

  /**
   * Written with its full name because the ServiceBuilder import already refers to the mailapp
   * retrofit class. The two provider types differ, so passing one where the other is expected
   * fails to compile.
   */
  private final Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider;

  private final Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider;

  /**
   * Arguments are stored unchanged, and no provider is called until injectMembers runs.
   */
  public MailSyncAdapter_MembersInjector(Provider<AccountManager> accountManagerProvider, Provider<ContentResolver> contentResolverProvider, Provider<AppConf> appConfProvider, Provider<Prefs> prefsProvider, Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider, Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider, Provider<Logger> loggerProvider, Provider<FolderSync> folderSyncProvider, Provider<FolderRepository> folderRepositoryProvider, Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider, Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {  
    this.accountManagerProvider = accountManagerProvider;
    this.contentResolverProvider = contentResolverProvider;
    this.appConfProvider = appConfProvider;
    this.prefsProvider = prefsProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.mailerApiServiceFactoryProvider = mailerApiServiceFactoryProvider;
    this.loggerProvider = loggerProvider;
    this.folderSyncProvider = folderSyncProvider;
    this.folderRepositoryProvider = folderRepositoryProvider;
    this.serviceBuilderFactoryV2Provider = serviceBuilderFactoryV2Provider;
    this.userDataSyncerFactoryProvider = userDataSyncerFactoryProvider;
  }

  /**
   * Static factory that takes the same eleven arguments, in the same order, as the constructor.
   */
  public static MembersInjector<MailSyncAdapter> create(Provider<AccountManager> accountManagerProvider, Provider<ContentResolver> contentResolverProvider, Provider<AppConf> appConfProvider, Provider<Prefs> prefsProvider, Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider, Provider<MailerApiService.Factory> mailerApiServiceFactoryProvider, Provider<Logger> loggerProvider, Provider<FolderSync> folderSyncProvider, Provider<FolderRepository> folderRepositoryProvider, Provider<lv.inbox.v2.rest.ServiceBuilder.Factory> serviceBuilderFactoryV2Provider, Provider<UserDataSyncer.Factory> userDataSyncerFactoryProvider) {  
      return new MailSyncAdapter_MembersInjector(accountManagerProvider, contentResolverProvider, appConfProvider, prefsProvider, serviceBuilderFactoryProvider, mailerApiServiceFactoryProvider, loggerProvider, folderSyncProvider, folderRepositoryProvider, serviceBuilderFactoryV2Provider, userDataSyncerFactoryProvider);
  }

  @Override
  public void injectMembers(MailSyncAdapter instance) {
    // The calls follow the constructor's parameter order, and each provider is asked once per
    // call. Injecting the same adapter twice therefore replaces every field with new provider
    // values.
    injectAccountManager(instance, accountManagerProvider.get());
    injectContentResolver(instance, contentResolverProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectMailerApiServiceFactory(instance, mailerApiServiceFactoryProvider.get());
    injectLogger(instance, loggerProvider.get());
    injectFolderSync(instance, folderSyncProvider.get());
    injectFolderRepository(instance, folderRepositoryProvider.get());
    injectServiceBuilderFactoryV2(instance, serviceBuilderFactoryV2Provider.get());
    injectUserDataSyncerFactory(instance, userDataSyncerFactoryProvider.get());
  }

  /**
   * Each static setter assigns one field of the adapter with no check, so a null value is stored
   * as it is.
   */
  public static void injectAccountManager(MailSyncAdapter instance, AccountManager accountManager) {
    instance.accountManager = accountManager;
  }

  public static void injectContentResolver(MailSyncAdapter instance, ContentResolver contentResolver) {
    instance.contentResolver = contentResolver;
  }

  public static void injectAppConf(MailSyncAdapter instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectPrefs(MailSyncAdapter instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  /**
   * Takes the mailapp retrofit ServiceBuilder.Factory, which the v2 setter further down must not
   * be confused with.
   */
  public static void injectServiceBuilderFactory(MailSyncAdapter instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectMailerApiServiceFactory(MailSyncAdapter instance, MailerApiService.Factory mailerApiServiceFactory) {
    instance.mailerApiServiceFactory = mailerApiServiceFactory;
  }

  public static void injectLogger(MailSyncAdapter instance, Logger logger) {
    instance.logger = logger;
  }

  public static void injectFolderSync(MailSyncAdapter instance, FolderSync folderSync) {
    instance.folderSync = folderSync;
  }

  public static void injectFolderRepository(MailSyncAdapter instance, FolderRepository folderRepository) {
    instance.folderRepository = folderRepository;
  }

  /**
   * Takes the v2 rest ServiceBuilder.Factory and stores it in the separate serviceBuilderFactoryV2
   * field.
   */
  public static void injectServiceBuilderFactoryV2(MailSyncAdapter instance, lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2) {
    instance.serviceBuilderFactoryV2 = serviceBuilderFactoryV2;
  }

  /**
   * Last setter called by injectMembers, so userDataSyncerFactory is the final field assigned.
   */
  public static void injectUserDataSyncerFactory(MailSyncAdapter instance, UserDataSyncer.Factory userDataSyncerFactory) {
    instance.userDataSyncerFactory = userDataSyncerFactory;
  }
}
