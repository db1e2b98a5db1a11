/*
 * Fills the dependency fields of a MessageQueueFragment from thirteen providers held by one
 * MembersInjector instance. create builds the injector, and injectMembers then calls get on every
 * provider once per injection and hands each value to a static setter. Prefs, AppConf and
 * AuthenticationHelper go through InboxFragment_MembersInjector's setters, so they are the fields
 * that injector handles. The other ten go through this class's own setters, which write the
 * fragment's fields directly. Because the providers are stored rather than resolved, whether two
 * injections share an instance depends on how each provider is scoped.
 */
package lv.inbox.mailapp.activity.outbox;

import dagger.MembersInjector;

import javax.inject.Provider;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderSync;

/**
 * Keeps one provider per injected member, and none of them is called until injectMembers runs.
 */
@SuppressWarnings("unchecked")
public final class MessageQueueFragment_MembersInjector
    implements MembersInjector<MessageQueueFragment> {
  private final Provider<Prefs> prefsProvider;

  private final Provider<AppConf> appConfProvider;

  private final Provider<AuthenticationHelper> authenticationHelperProvider;

  private final Provider<RXOutboxDataSource> outboxDataSourceProvider;

  private final Provider<AvatarProvider> avatarProvider;

  private final Provider<FolderSync> folderSyncProvider;

  private final Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider;

  private final Provider<MailSyncRequester> syncRequesterProvider;

  private final Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider;

  private final Provider<RXOpLogDataSource.Factory> oplogFactoryProvider;

  private final Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider;

  private final Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider;

  /**
   * This provider yields a FolderViewModel.JFactory, not a view model, and that factory is what
   * ends up in the fragment's folderViewModel field.
   */
  private final Provider<FolderViewModel.JFactory> folderViewModelProvider;

  /**
   * Parameters are stored in the order given here, and create forwards its arguments in exactly
   * this order.
   */
  public MessageQueueFragment_MembersInjector(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<FolderSync> folderSyncProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider) {
    this.prefsProvider = prefsProvider;
    this.appConfProvider = appConfProvider;
    this.authenticationHelperProvider = authenticationHelperProvider;
    this.outboxDataSourceProvider = outboxDataSourceProvider;
    this.avatarProvider = avatarProvider;
    this.folderSyncProvider = folderSyncProvider;
    this.serviceBuilderFactoryProvider = serviceBuilderFactoryProvider;
    this.syncRequesterProvider = syncRequesterProvider;
    this.envelopeFactoryProvider = envelopeFactoryProvider;
    this.oplogFactoryProvider = oplogFactoryProvider;
    this.rxenvelopeFactoryProvider = rxenvelopeFactoryProvider;
    this.rxOutboxFactoryProvider = rxOutboxFactoryProvider;
    this.folderViewModelProvider = folderViewModelProvider;
  }

  /**
   * Static entry point that returns a new injector on each call; it does nothing beyond forwarding
   * to the constructor.
   */
  public static MembersInjector<MessageQueueFragment> create(
      Provider<Prefs> prefsProvider,
      Provider<AppConf> appConfProvider,
      Provider<AuthenticationHelper> authenticationHelperProvider,
      Provider<RXOutboxDataSource> outboxDataSourceProvider,
      Provider<AvatarProvider> avatarProvider,
      Provider<FolderSync> folderSyncProvider,
      Provider<ServiceBuilder.Factory> serviceBuilderFactoryProvider,
      Provider<MailSyncRequester> syncRequesterProvider,
      Provider<EnvelopeDataSource.Factory> envelopeFactoryProvider,
      Provider<RXOpLogDataSource.Factory> oplogFactoryProvider,
      Provider<RXEnvelopeDataSource.Factory> rxenvelopeFactoryProvider,
      Provider<RXOutboxDataSource.Factory> rxOutboxFactoryProvider,
      Provider<FolderViewModel.JFactory> folderViewModelProvider) {
    return new MessageQueueFragment_MembersInjector(
        prefsProvider,
        appConfProvider,
        authenticationHelperProvider,
        outboxDataSourceProvider,
        avatarProvider,
        folderSyncProvider,
        serviceBuilderFactoryProvider,
        syncRequesterProvider,
        envelopeFactoryProvider,
        oplogFactoryProvider,
        rxenvelopeFactoryProvider,
        rxOutboxFactoryProvider,
        folderViewModelProvider);
  }

  /**
   * The three shared fields are set first and the fragment's own ten after; every provider is
   * asked for a value on each call, so injecting twice may replace earlier instances.
   */
  @Override
  public void injectMembers(MessageQueueFragment instance) {
    // These setters belong to InboxFragment_MembersInjector and accept this fragment, so the
    // fields they write are the ones that injector is responsible for.
    InboxFragment_MembersInjector.injectPrefs(instance, prefsProvider.get());
    InboxFragment_MembersInjector.injectAppConf(instance, appConfProvider.get());
    InboxFragment_MembersInjector.injectAuthenticationHelper(
        instance, authenticationHelperProvider.get());
    // From here on each value is assigned through this class's static setters, one field per
    // provider.
    injectOutboxDataSource(instance, outboxDataSourceProvider.get());
    injectAvatarProvider(instance, avatarProvider.get());
    injectFolderSync(instance, folderSyncProvider.get());
    injectServiceBuilderFactory(instance, serviceBuilderFactoryProvider.get());
    injectSyncRequester(instance, syncRequesterProvider.get());
    injectEnvelopeFactory(instance, envelopeFactoryProvider.get());
    injectOplogFactory(instance, oplogFactoryProvider.get());
    injectRxenvelopeFactory(instance, rxenvelopeFactoryProvider.get());
    injectRxOutboxFactory(instance, rxOutboxFactoryProvider.get());
    injectFolderViewModel(instance, folderViewModelProvider.get());
  }

  /**
   * Static setters write the field straight onto the instance with no null check, so a provider
   * returning null leaves the field null; they can be used without building an injector.
   */
  public static void injectOutboxDataSource(
      MessageQueueFragment instance, RXOutboxDataSource outboxDataSource) {
    instance.outboxDataSource = outboxDataSource;
  }

  public static void injectAvatarProvider(
      MessageQueueFragment instance, AvatarProvider avatarProvider) {
    instance.avatarProvider = avatarProvider;
  }

  public static void injectFolderSync(MessageQueueFragment instance, FolderSync folderSync) {
    instance.folderSync = folderSync;
  }

  public static void injectServiceBuilderFactory(
      MessageQueueFragment instance, ServiceBuilder.Factory serviceBuilderFactory) {
    instance.serviceBuilderFactory = serviceBuilderFactory;
  }

  public static void injectSyncRequester(
      MessageQueueFragment instance, MailSyncRequester syncRequester) {
    instance.syncRequester = syncRequester;
  }

  public static void injectEnvelopeFactory(
      MessageQueueFragment instance, EnvelopeDataSource.Factory envelopeFactory) {
    instance.envelopeFactory = envelopeFactory;
  }

  public static void injectOplogFactory(
      MessageQueueFragment instance, RXOpLogDataSource.Factory oplogFactory) {
    instance.oplogFactory = oplogFactory;
  }

  public static void injectRxenvelopeFactory(
      MessageQueueFragment instance, RXEnvelopeDataSource.Factory rxenvelopeFactory) {
    instance.rxenvelopeFactory = rxenvelopeFactory;
  }

  public static void injectRxOutboxFactory(
      MessageQueueFragment instance, RXOutboxDataSource.Factory rxOutboxFactory) {
    instance.rxOutboxFactory = rxOutboxFactory;
  }

  /**
   * Despite the parameter name, the value is the JFactory from the matching provider.
   */
  public static void injectFolderViewModel(
      MessageQueueFragment instance, FolderViewModel.JFactory folderViewModel) {
    instance.folderViewModel = folderViewModel;
  }
}
