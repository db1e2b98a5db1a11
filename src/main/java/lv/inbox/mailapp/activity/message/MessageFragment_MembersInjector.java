/*
 * Fills a MessageFragment's injected fields from Dagger providers. It sets three fields declared
 * in InboxFragment through that class's injector, then five of the fragment's own factories: for
 * downloading, service building, cached message API access, envelope data and folder actions. Each
 * provider's get is called once per injectMembers call, and each value is assigned straight to a
 * field, so those fields cannot be private.
 */
package lv.inbox.mailapp.activity.message;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class MessageFragment_MembersInjector implements MembersInjector<MessageFragment> {
  // These first three providers feed the base-class fields through InboxFragment_MembersInjector
  // instead of this class's static methods.
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  // Providers for the fragment's own fields; each one supplies a Factory, not a finished object.
  private final Provider<UriDownloader.Factory> urlDownloaderFactoryProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider;

  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  // Stores the eight providers in the same order that create receives them.
  public MessageFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.urlDownloaderFactoryProvider = urlDownloaderFactoryProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.cachedMessageApiServiceFactoryProvider = cachedMessageApiServiceFactoryProvider;
    this.rxenvelopeDatasourceProvider = rxenvelopeDatasourceProvider;
    this.folderActionsProvider = folderActionsProvider;
  }

  // Static factory that gives the same result as the constructor; its argument order must match
  // the constructor's.
  public static MembersInjector<MessageFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<UriDownloader.Factory> urlDownloaderFactoryProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<CachedMessageApiService.Factory> cachedMessageApiServiceFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeDatasourceProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    return new MessageFragment_MembersInjector(prefsProvider, appConfProvider, authenticationHelperProvider, urlDownloaderFactoryProvider, serviceBuilderFactoryProvider, cachedMessageApiServiceFactoryProvider, rxenvelopeDatasourceProvider, folderActionsProvider);
  }

  @Override
  public void injectMembers(MessageFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectUrlDownloaderFactory(instance, urlDownloaderFactoryProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectCachedMessageApiServiceFactory(instance, cachedMessageApiServiceFactoryProvider.get());
    injectRxenvelopeDatasource(instance, rxenvelopeDatasourceProvider.get());
    injectFolderActions(instance, folderActionsProvider.get());
  }

  // Public and static, so one field can be set without building the whole injector.
  public static void injectUrlDownloaderFactory(MessageFragment instance,
      UriDownloader.Factory urlDownloaderFactory) {
    instance.urlDownloaderFactory = urlDownloaderFactory;
  }

  // Sets the service builder factory and only that field.
  public static void injectServiceBuilderFactory(MessageFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  // Sets the factory for the cached message API service.
  public static void injectCachedMessageApiServiceFactory(MessageFragment instance,
      CachedMessageApiService.Factory cachedMessageApiServiceFactory) {
    instance.cachedMessageApiServiceFactory = cachedMessageApiServiceFactory;
  }

  // Sets the RX envelope data source factory, the same type that MessageActivity receives.
  public static void injectRxenvelopeDatasource(MessageFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeDatasource) {
    instance.rxenvelopeDatasource = rxenvelopeDatasource;
  }

  // Sets the folder action dispatch factory from folderActionsProvider.
  public static void injectFolderActions(MessageFragment instance,
      FolderActionDispatch.Factory folderActions) {
    instance.folderActions = folderActions;
  }
}
