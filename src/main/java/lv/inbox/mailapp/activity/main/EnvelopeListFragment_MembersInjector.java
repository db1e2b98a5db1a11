/*
 * Fills the injected fields of EnvelopeListFragment from Dagger Providers. injectMembers first
 * sets the prefs, app config and authentication helper declared for InboxFragment through that
 * class's injector. It then sets the same three fields declared on EnvelopeListFragment, followed
 * by the data-source factories, sync requester, avatar provider, service builder factory, folder
 * view model factory and folder action factory. Each inject call invokes its Provider's get()
 * separately, so the three shared dependencies are fetched twice per injection; whether both calls
 * give the same instance depends on the provider's scope.
 */
package lv.inbox.mailapp.activity.main;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;

/**
 * Holds one Provider per injected field; providers are stored and only asked for values when
 * injectMembers runs.
 */
public final class EnvelopeListFragment_MembersInjector implements MembersInjector<EnvelopeListFragment> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider;

  private final Provider<RXOpLogDataSource.Factory> oplogFactoryProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  private final Provider<AvatarProvider> avatarProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<FolderViewModel.JFactory> folderViewModelProvider;

  private final Provider<FolderActionDispatch.Factory> folderActionsProvider;

  /**
   * Stores the providers without calling them, so building the injector creates no dependencies.
   */
  public EnvelopeListFragment_MembersInjector(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.envelopeFactoryProvider = envelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.avatarProvider = avatarProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.folderViewModelProvider = folderViewModelProvider;
    this.folderActionsProvider = folderActionsProvider;
  }

  /**
   * Static factory with the same arguments as the constructor, used where the injector is built
   * through a method call.
   */
  public static MembersInjector<EnvelopeListFragment> create(Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider, Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider, Provider<AvatarProvider> avatarProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider,
      Provider<FolderActionDispatch.Factory> folderActionsProvider) {
    return new EnvelopeListFragment_MembersInjector(
        prefsProvider,
        appConfProvider,
        authenticationHelperProvider,
        rxenvelopeFactoryProvider,
        envelopeFactoryProvider,
        oplogFactoryProvider,
        syncRequesterProvider,
        avatarProvider,
        serviceBuilderFactoryProvider,
        folderViewModelProvider,
        folderActionsProvider);
  }

  /**
   * InboxFragment's fields are set before this class's own fields, so the superclass dependencies
   * are filled first, as in a superclass-first injection order.
   */
  @Override
  public void injectMembers(EnvelopeListFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    // These three fields are set again here with fresh get() calls, separate from the
    // InboxFragment injection above.
    injectPrefs(instance, prefsProvider.get());
    injectAppConf(instance, appConfProvider.get());
    injectAuthenticationHelper(instance, authenticationHelperProvider.get());
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectEnvelopeFactory(instance, envelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectFolderViewModel(instance, folderViewModelProvider.get());
    injectFolderActions(instance, folderActionsProvider.get());
  }

  /**
   * Each static injector assigns the field directly, so the target fields in EnvelopeListFragment
   * must stay visible to this package and cannot be made private.
   */
  public static void injectPrefs(EnvelopeListFragment instance, Prefs prefs) {
    instance.prefs = prefs;
  }

  public static void injectAppConf(EnvelopeListFragment instance, AppConf appConf) {
    instance.appConf = appConf;
  }

  public static void injectAuthenticationHelper(EnvelopeListFragment instance,
      AuthenticationHelper authenticationHelper) {
    instance.authenticationHelper = authenticationHelper;
  }

  public static void injectRxenvelopeFactory(EnvelopeListFragment instance,
      RXEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  public static void injectEnvelopeFactory(EnvelopeListFragment instance,
      EnvelopeDataSource.Factory envelopeFactory) {
    instance.envelopeFactory = envelopeFactory;
  }

  public static void injectOplogFactory(EnvelopeListFragment instance,
      RXOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  public static void injectSyncRequester(EnvelopeListFragment instance,
      MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectAvatarProvider(EnvelopeListFragment instance,
      AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectServiceBuilderFactory(EnvelopeListFragment instance,
      ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectFolderViewModel(EnvelopeListFragment instance,
      FolderViewModel.JFactory folderViewModel) {
    instance.folderViewModel = folderViewModel;
  }

  /**
   * Stores the FolderActionDispatch factory as given; any use of it happens in the fragment.
   */
  public static void injectFolderActions(EnvelopeListFragment instance,
      FolderActionDispatch.Factory folderActions) {
    instance.folderActions = folderActions;
  }
}
