/*
 * Wires the mail app's dependencies for Dagger from the application context, configuration and
 * preferences. Many providers return small factory lambdas that finish construction once an
 * account, folder or authentication object is known. Providers call one another directly rather
 * than taking parameters, so most calls build fresh objects; each AuthenticationHelper, for
 * example, gets a new AppConf and Prefs. Inside a factory lambda, those calls run each time create
 * is invoked, not when the factory itself is provided. Contact-related providers check the
 * read-contacts permission and fall back to no-op implementations without it.
 */
package lv.inbox.mailapp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;

import com.github.dmstocking.optional.java.util.Optional;
import com.google.gson.Gson;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import dagger.Module;
import dagger.Provides;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import lv.inbox.android.avatar.AvatarProvider;
import lv.inbox.android.avatar.GravatarAvatarProvider;
import lv.inbox.android.avatar.LetterTileProvider;
import lv.inbox.android.avatar.LocalContactAvatarProvider;
import lv.inbox.auth.AuthenticationHelper;
import lv.inbox.auth.SyncPermissions;
import lv.inbox.mailapp.activity.message.action.FolderActionDispatch;
import lv.inbox.mailapp.activity.message.action.SpamFolderActions;
import lv.inbox.mailapp.activity.message.action.UnsubscribeAction;
import lv.inbox.mailapp.dal.contact.ContactDataSource;
import lv.inbox.mailapp.dal.contact.ContactProviderDataSource;
import lv.inbox.mailapp.dal.contact.NoopContactDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.RXEnvelopeDataSource;
import lv.inbox.mailapp.dal.oplog.OpLogDataSource;
import lv.inbox.mailapp.dal.oplog.RXOpLogDataSource;
import lv.inbox.mailapp.dal.outbox.OutboxDataSource;
import lv.inbox.mailapp.dal.outbox.RXOutboxDataSource;
import lv.inbox.mailapp.notification.NotificationRegistrant;
import lv.inbox.mailapp.rest.retrofit.CachedMessageApiService;
import lv.inbox.mailapp.rest.retrofit.IdentityApiService;
import lv.inbox.mailapp.rest.retrofit.MailApiService;
import lv.inbox.mailapp.rest.retrofit.MailerApiService;
import lv.inbox.mailapp.rest.retrofit.OkHttpIdentityApiService;
import lv.inbox.mailapp.rest.retrofit.OkMailerApiService;
import lv.inbox.mailapp.rest.retrofit.OkUriDownloader;
import lv.inbox.mailapp.rest.retrofit.PushApiService;
import lv.inbox.mailapp.rest.retrofit.ServiceBuilder;
import lv.inbox.mailapp.rest.retrofit.UriDownloader;
import lv.inbox.mailapp.sync.ContactObservingImporter;
import lv.inbox.mailapp.sync.MailSyncRequester;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacade;
import lv.inbox.mailapp.sync.calendar.caldav.CaldavFacadeInterface;
import lv.inbox.mailapp.sync.contacts.DefaultLocalAddressBook;
import lv.inbox.mailapp.sync.contacts.ExportContactResolver;
import lv.inbox.mailapp.sync.contacts.ImportContactResolver;
import lv.inbox.mailapp.sync.contacts.LocalAddressBook;
import lv.inbox.mailapp.sync.contacts.LocalContactResolver;
import lv.inbox.mailapp.sync.contacts.NoopLocalAddressBook;
import lv.inbox.mailapp.util.AndroidUtils;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.GaTracker;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.util.UserPrefs;
import lv.inbox.mailapp.util.log.LogcatLogger;
import lv.inbox.mailapp.util.log.Logger;
import lv.inbox.mailapp.versioncheck.VersionService;
import lv.inbox.v2.MailAppDatabase;
import lv.inbox.v2.compat.CoroutineEnvelopeDataSource;
import lv.inbox.v2.compat.CoroutineOpLogDataSource;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.data.FolderRepository;
import lv.inbox.v2.folders.data.FolderSync;
import lv.inbox.v2.rest.ContactApiService;
import lv.inbox.v2.rest.ProfileApiService;
import lv.inbox.v2.rest.UserDataApiService;
import lv.inbox.v2.sync.contacts.ContactSyncer;
import lv.inbox.v2.sync.contacts.data.ImportedContactRepository;
import lv.inbox.v2.sync.userdata.UserDataSyncer;

import okhttp3.OkHttpClient;

@Module()
public class MailAppModule {
  /**
   * Kept so application() and folderViewModel() hand out this same Application object.
   */
  private final MailAppApplication application;
  /**
   * Application-wide context taken once in the constructor and passed to nearly every object built
   * here.
   */
  private final Context context;

  public MailAppModule(MailAppApplication application) {
    this.application = application;
    this.context = application.getApplicationContext();
  }


  @Provides
  public Application application() {
    return application;
  }

  @Provides
  public Context context() {
    return context;
  }

  @Provides
  public AppConf appConf() {
    return new AppConf(context);
  }

  @Provides
  public Gson gson() {
    return new Gson();
  }

  @Provides
  public Prefs prefs() {
    // Calls appConf() again, so each Prefs is paired with its own new AppConf.
    return new Prefs(context, appConf());
  }

  @Provides
  public AccountManager accountManager() {
    return AccountManager.get(context);
  }

  @Provides
  public ContentResolver contentResolver() {
    return context.getContentResolver();
  }

  @Provides
  public AuthenticationHelper authenticationHelper() {
    // Each call builds new Prefs and AppConf, so callers of this method never share one helper.
    return new AuthenticationHelper(context(), prefs(), appConf(), accountManager());
  }

  @Provides
  public EnvelopeDataSource.Factory envelopeDataSourceFactory() {
    // Construction is deferred: every create call builds a new EnvelopeDataSource for the folder
    // it is given.
    return (folder) -> new EnvelopeDataSource(context(), folder);
  }

  @Provides
  public RXEnvelopeDataSource.Factory rxenvelopeDataSourceFactory(){
    // Builds its own EnvelopeDataSource per folder instead of going through
    // envelopeDataSourceFactory().
    return (folder) -> new RXEnvelopeDataSource(new EnvelopeDataSource(context(), folder));
  }

  @Provides
  public RXOutboxDataSource.Factory rxoutboxDataSourceFactory(){
    return (folder) -> new RXOutboxDataSource(new OutboxDataSource(context()));
  }

  @Provides
  public UnsubscribeAction.Factory unsubscribeActionFactory() {
    // Dependencies are gathered when create runs, so each action gets new ServiceBuilder and
    // envelope factories alongside the caller's activity, account, folder and uid.
    return (activity, account, folder, uid) -> new UnsubscribeAction(appConf(),
        serviceBuilderFactory(), rxenvelopeDataSourceFactory(), activity, account, folder, uid);
  }

  @Provides
  public SpamFolderActions.Factory spamFolderActionsFactory() {
    return (activity, account, folder, uid) -> new SpamFolderActions(appConf(),
        serviceBuilderFactory(), rxenvelopeDataSourceFactory(), activity, account, folder, uid);
  }

  @Provides
  public FolderActionDispatch.Factory folderActionDispatchFactory() {
    // The dispatcher receives the two action factories, not built actions, so it can build either
    // one later for the same activity, account, folder and uid.
    return (activity, account, folder, uid) -> new FolderActionDispatch(
        unsubscribeActionFactory(), spamFolderActionsFactory(), activity, account, folder, uid);
  }

  @Provides
  public OpLogDataSource.Factory opLogDataSourceFactory(){
    return account -> new OpLogDataSource(context(), account, appConf());
  }

  @Provides
  public RXOpLogDataSource.Factory rxopLogDataSourceFactory(){
    return account -> new RXOpLogDataSource(new OpLogDataSource(context(), account, appConf()));
  }

  @Provides
  public GaTracker.Factory gaTrackerFactory(){
    // Constructor reference: GaTracker's constructor parameters must match the parameters of the
    // factory's method.
    return GaTracker::new;
  }

  @Provides
  public UserPrefs.Factory getUserPrefsFactory(){
    return account -> new UserPrefs(context(), account);
  }

  @Provides
  public MailSyncRequester mailSyncRequester(){
    return new MailSyncRequester();
  }

  @Provides
  public ServiceBuilder.Factory serviceBuilderFactory() {
    // The endpoint is paired with an optional account; versionService() passes Optional.empty() to
    // build one with no account.
    return (endpoint, account) ->
        new ServiceBuilder(endpoint, authenticationHelper(), context(), account);
  }

  @Provides
  public LocalAddressBook.Factory localAddressBookFactory() {

    // The permission is checked once, when this factory is provided; the branch chosen stays fixed
    // for that factory even if read-contacts is granted or revoked later.
    if (hasReadContactsPerm()) {
      return new LocalAddressBook.Factory() {
        @Override
        public LocalAddressBook createLocal(Account account) {
          // Each call acquires its own provider client for the contacts authority; the three
          // methods differ only in the resolver passed in: local, export or import.
          return new DefaultLocalAddressBook(account, context.getContentResolver()
              .acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
              new LocalContactResolver(account));
        }

        @Override
        public LocalAddressBook createForExport(Account account) {
          return new DefaultLocalAddressBook(account, context.getContentResolver()
              .acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
              new ExportContactResolver(account));
        }

        @Override
        public LocalAddressBook createForImport(Account account) {
          return new DefaultLocalAddressBook(account, context.getContentResolver()
              .acquireContentProviderClient(ContactsContract.AUTHORITY_URI),
              new ImportContactResolver(account));
        }
      };
    } else {
      // One no-op book is shared by every account and by all three roles of this factory.
      LocalAddressBook  addressBook = new NoopLocalAddressBook();
      return new LocalAddressBook.Factory() {
        @Override
        public LocalAddressBook createLocal(Account account) {
          return addressBook;
        }

        @Override
        public LocalAddressBook createForExport(Account account) {
          return addressBook;
        }

        @Override
        public LocalAddressBook createForImport(Account account) {
          return addressBook;
        }
      };
    }
  }


  @Provides
  public PushApiService.Factory pushApiServiceFactory(){
    // Each create builds a new ServiceBuilder against the mapi endpoint for the given account.
    return (account) -> serviceBuilderFactory().create(appConf().getMapiEndpoint(),
            Optional.of(account)).build(PushApiService.class);
  }

  @Provides
  public NotificationRegistrant.Factory notificationRegistrantFactory(){
    // Builds its PushApiService the same way pushApiServiceFactory() does rather than calling it,
    // alongside per-account UserPrefs.
    return (account) -> new NotificationRegistrant(context(), prefs(),
      getUserPrefsFactory().create(account),
      serviceBuilderFactory().create(appConf().getMapiEndpoint(),
          Optional.of(account)).build(PushApiService.class));
  }

  @Provides
  public OutboxDataSource outboxDataSource(){
    return new OutboxDataSource(context);
  }

  @Provides
  public RXOutboxDataSource rxOutboxDataSource(){
    return new RXOutboxDataSource(outboxDataSource());
  }

  @Provides
  public CachedMessageApiService.Factory cachedMessageServiceFactory(){
    // Wraps a MailApiService built for the account on the mapi endpoint, together with the context
    // and a new Gson.
    return (account) -> new CachedMessageApiService(
        serviceBuilderFactory().create(appConf().getMapiEndpoint(),
        Optional.of(account)).build(MailApiService.class), context(), gson());
  }

  @Provides
  public VersionService versionService(){
    // Built with an empty account, so constructing it needs no signed-in account.
    return serviceBuilderFactory().create(appConf().getMapiEndpoint(),
        Optional.empty()).build(VersionService.class);
  }

  @Provides
  public Picasso picasso(){
    Picasso.Builder builder = new Picasso.Builder(context());
    // The second argument sets the disk cache limit to Integer.MAX_VALUE bytes, about 2 GiB; each
    // call builds a new Picasso instance.
    builder.downloader(new OkHttp3Downloader(context(), Integer.MAX_VALUE));
    return  builder.build();
  }

  @Provides
  public GravatarAvatarProvider.GravatarConfig gravatarConfig(){
    // Reads the preference each time it is asked, so a style change reaches an already built
    // Gravatar provider.
    return () -> prefs().getDefaultAvatarStyle();
  }

  @Provides
  public LetterTileProvider letterTileProvider(){
    return new LetterTileProvider();
  }

  @Provides
  public AvatarProvider avatarProvider(){
    // getDefaultAvatarStyle() must not return null here, because equals is called on the result.
    String style =  prefs().getDefaultAvatarStyle();
    // "default" or "disabled" selects the local-contact provider, and any other value, such as
    // "x", selects the Gravatar one; the choice is made per call, so only providers built after a
    // preference change follow it.
    if (style.equals("default") || style.equals("disabled")){
      return new LocalContactAvatarProvider(context(), picasso(), letterTileProvider());
    }
    return new GravatarAvatarProvider(gravatarConfig(), picasso(), context(), letterTileProvider());
  }

  /**
   * Static so code without a module instance can build clients with the same settings.
   */
  public static OkHttpClient.Builder okHttpClientBuilder(){
    // callTimeout caps the whole call, retries included, at 10 minutes even though read and write
    // each allow 5; the 1-second ping interval applies to HTTP/2 and web-socket connections.
    return new OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(5, TimeUnit.MINUTES)
      .writeTimeout(5, TimeUnit.MINUTES)
      .callTimeout(10, TimeUnit.MINUTES)
      .pingInterval(1,TimeUnit.SECONDS)
      .retryOnConnectionFailure(true);
  }

  @Provides
  public OkHttpClient okHttpClient(){
    // Each call builds a separate client, so clients from different providers do not share a
    // connection pool or dispatcher.
    return okHttpClientBuilder().build();
  }

  @Provides
  public MailerApiService.Factory mailerApiService(){
    return (account) -> new OkMailerApiService(account, context(), appConf(),
        okHttpClient(), authenticationHelper());
  }

  @Provides
  public IdentityApiService.Factory identityApiServiceFactory(){
    return (account) -> new OkHttpIdentityApiService(account, context(), appConf(),
        gson(), authenticationHelper());
  }

  @Provides
  public UriDownloader.Factory urlDownloaderFactory(){
    return (account) -> new OkUriDownloader(account, context(), appConf(), okHttpClient(),
        authenticationHelper());
  }

  @Provides
  public ContactDataSource.Factory contactDataSource(){
    // Decided once, when the factory is provided; without read-contacts each create returns a new
    // no-op source.
    if (hasReadContactsPerm()) {
      return (account) -> new ContactProviderDataSource(context(), account);
    }

    return (account)->new NoopContactDataSource();

  }

  @Provides
  public Logger logger(){
    return new LogcatLogger();
  }

  @Provides
  public CaldavFacadeInterface.Factory caldavFacade(){
    // The endpoint is parsed on each create; URISyntaxException can leave the lambda only because
    // the factory's method declares it.
    return (account, client) -> new CaldavFacade(context(),
        new URI(appConf().getCalendarEndPoint()), okHttpClient(), authenticationHelper(),
        account, client);
  }

  @Provides
  public SyncPermissions inboxPermissions(){
    return new SyncPermissions(prefs());
  }

  @Provides
  public ContactObservingImporter contactObservingImporter(){
    return new ContactObservingImporter(context());
  }

  @Provides
  public MailAppDatabase mailAppDatabase(){
    return MailAppDatabase.Companion.getDatabase(context);
  }

  @Provides
  public FolderViewModel.JFactory folderViewModel(){
    return account -> new FolderViewModel(application, account);
  }

  @Provides
  public lv.inbox.v2.rest.ServiceBuilder.Factory serviceBuilderFactoryV2() {
    // Same role as serviceBuilderFactory(), but keyed by an authentication object instead of an
    // Account.
    return (endpoint, authentication) ->
        new lv.inbox.v2.rest.ServiceBuilder(endpoint, authentication, authenticationHelper(),
            context());
  }

  @Provides
  public CoroutineOpLogDataSource.Factory coroutineOplogFactory(){
    return account -> new CoroutineOpLogDataSource(new OpLogDataSource(context(),
        account, appConf()));
  }

  @Provides
  public CoroutineEnvelopeDataSource.Factory coroutineEnvelopeFactory(){
    // Reads the context field directly; it is the same object context() returns.
    return (folder) -> new CoroutineEnvelopeDataSource(new EnvelopeDataSource(context, folder));
  }

  @Provides
  public FolderRepository folderRepository(){
    return new FolderRepository(mailAppDatabase().folderDao());
  }

  @Provides
  public ImportedContactRepository importedContactRepository() {
    return new ImportedContactRepository(mailAppDatabase().importedContactDao());
  }

  @Provides
  public FolderSync folderSync() {
    // Builds a FolderRepository over the database's folder DAO, the same way folderRepository()
    // does.
    return new FolderSync(serviceBuilderFactoryV2(), new FolderRepository(mailAppDatabase().folderDao()),
        accountManager());
  }

  @Provides
  public ContactSyncer.Factory contactSyncerFactoryV2 (){
    // localAddressBookFactory() runs inside the lambda, so the read-contacts check is repeated for
    // each syncer; three services are built from the same endpoint and authentication, and result
    // is handed through untouched.
    return (authentication, result) -> new ContactSyncer(
        localAddressBookFactory().createLocal(authentication.getAccount()), context(),
        authentication.getAccount(), accountManager(), appConf(),
        serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), authentication)
            .build(ContactApiService.class),
        serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), authentication)
            .build(ContactApiService.class),
        serviceBuilderFactoryV2().create(appConf().getMapiEndpoint(), authentication)
            .build(ProfileApiService.class),
        localAddressBookFactory(), result);
  }

  @Provides
  public UserDataSyncer.Factory userDataSyncerFactoryV2(){
    // Uses the login endpoint rather than the mapi one, plus a URI downloader for the same
    // account.
    return (authentication) -> new UserDataSyncer(context(), authentication.getAccount(),
        accountManager(), appConf(),
        serviceBuilderFactoryV2().create(appConf().getLoginEndPoint(), authentication)
            .build(UserDataApiService.class),
        urlDownloaderFactory().create(authentication.getAccount()));
  }

  private boolean hasReadContactsPerm() {
    return AndroidUtils.hasReadContactsPerm(context());
  }
}
