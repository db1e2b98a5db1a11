/*
 * Builds the app's object graph from a single MailAppModule and uses it to fill the dependency
 * fields of activities, fragments, services, receivers, sync adapters and view models. Callers
 * first get a Builder, supply the module, and call build(); the resulting component then answers
 * the four accessor methods and the many inject overloads. Every accessor and every filled member
 * is obtained by calling a static MailAppModule_*Factory method with the stored module at the
 * moment of the call, so the component itself caches nothing. Each public inject overload either
 * does nothing or forwards to a private helper that calls *_MembersInjector setters in a fixed
 * order, base-type members first.
 */
package lv.inbox.mailapp;

import android.content.Context;

import com.google.gson.Gson;

import dagger.internal.Preconditions;

import lv.inbox.auth.AccountChangedReciever;
import lv.inbox.auth.AccountChangedReciever_MembersInjector;
import lv.inbox.auth.InboxAccountAuthenticator;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.auth.InboxAccountAuthenticatorActivity_MembersInjector;
import lv.inbox.auth.InboxAccountAuthenticator_MembersInjector;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.AppStateFragmentActivity_MembersInjector;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.compose.ComposeFragment_MembersInjector;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment_MembersInjector;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.main.MainActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageFragment_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageSourceActivity_MembersInjector;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent_MembersInjector;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment_MembersInjector;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.activity.settings.ContactManageService_MembersInjector;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.PreferencesActivity_MembersInjector;
import lv.inbox.mailapp.activity.settings.PreferencesActivity_PrefsFragment_MembersInjector;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity_MembersInjector;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.activity.settings.SyncManagment_MembersInjector;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity_MembersInjector;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.notification.ReplyIntentService;
import lv.inbox.mailapp.notification.ReplyIntentService_MembersInjector;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService_MembersInjector;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.MailSyncAdapter_MembersInjector;
import lv.inbox.mailapp.sync.UpdateReceiver;
import lv.inbox.mailapp.sync.UpdateReceiver_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter_MembersInjector;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.mailapp.widget.InboxFragment_MembersInjector;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderListFragment_MembersInjector;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.FolderViewModel_MembersInjector;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.MoveToDialogFragment_MembersInjector;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.settings.FolderSettingsActivity_MembersInjector;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment_MembersInjector;
import lv.inbox.v2.folders.settings.SelectedFolderPreferences;

/**
 * Implements MailAppComponent by delegating all object creation to the module it was built with;
 * it has no mutable state after construction, so one instance can serve any number of inject
 * calls.
 */
public final class DaggerMailAppComponent implements MailAppComponent {
  /**
   * The only state this component holds: set once in the constructor, never reassigned, and passed
   * to every factory call below, so all objects handed out come from this one module.
   */
  private final MailAppModule mailAppModule;

  /**
   * Private so that the only way in is Builder.build(), which has already rejected a missing or
   * null module before this runs.
   */
  private DaggerMailAppComponent(MailAppModule mailAppModuleParam) {
    this.mailAppModule = mailAppModuleParam;
  }

  /**
   * Returns a new, empty Builder each time; nothing is shared between builders, so two builders
   * can produce two independent components.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Each call asks the module's AppConf factory again; since this class keeps no copy, whether two
   * calls return the same object depends entirely on MailAppModule.
   */
  @Override
  public AppConf appConf() {
    return MailAppModule_AppConfFactory.appConf(mailAppModule);
  }

  /**
   * Same pattern as appConf(): the context comes straight from the module on every call, with no
   * caching here.
   */
  @Override
  public Context context() {
    return MailAppModule_ContextFactory.context(mailAppModule);
  }

  /**
   * Exposes the module's Gson so code outside the inject methods can parse or write JSON with the
   * same configuration the module provides.
   */
  @Override
  public Gson gson() {
    return MailAppModule_GsonFactory.gson(mailAppModule);
  }

  /**
   * Like the other accessors, delegates on each call; code that needs preferences but is not
   * itself injected can obtain them through this method.
   */
  @Override
  public Prefs prefs() {
    return MailAppModule_PrefsFactory.prefs(mailAppModule);
  }

  /**
   * The private helper returns the instance it filled, but that return value is dropped here
   * because the caller already holds the object.
   */
  @Override
  public void inject(MainActivity activity) {
    injectMainActivity(activity);
  }

  @Override
  public void inject(MessageActivity messageActivity) {
    injectMessageActivity(messageActivity);
  }

  @Override
  public void inject(EnvelopeListFragment envelopeListFragment) {
    injectEnvelopeListFragment(envelopeListFragment);
  }

  @Override
  public void inject(InboxAccountAuthenticatorActivity inboxAccountAuthenticatorActivity) {
    injectInboxAccountAuthenticatorActivity(inboxAccountAuthenticatorActivity);
  }

  @Override
  public void inject(MailSyncAdapter mailSyncAdapter) {
    injectMailSyncAdapter(mailSyncAdapter);
  }

  @Override
  public void inject(PreferencesActivity preferencesActivity) {
    injectPreferencesActivity(preferencesActivity);
  }

  /**
   * The nested PrefsFragment has its own overload and its own member injector; injecting
   * PreferencesActivity does not fill the fragment, so each must be passed in separately.
   */
  @Override
  public void inject(PreferencesActivity.PrefsFragment fragment) {
    injectPrefsFragment(fragment);
  }

  @Override
  public void inject(ComposeFragment composeFragment) {
    injectComposeFragment(composeFragment);
  }

  @Override
  public void inject(MessageFragment messageFragment) {
    injectMessageFragment(messageFragment);
  }

  /**
   * ComposeActivity and ComposeFragment are injected independently: the activity receives only the
   * shared base members, while contact, address book, identity and folder sync dependencies go to
   * the fragment.
   */
  @Override
  public void inject(ComposeActivity composeActivity) {
    injectComposeActivity(composeActivity);
  }

  @Override
  public void inject(SendFeedbackActivity sendFeedbackActivity) {
    injectSendFeedbackActivity(sendFeedbackActivity);
  }

  @Override
  public void inject(WidgetConfigurationActivity widgetConfigurationActivity) {
    injectWidgetConfigurationActivity(widgetConfigurationActivity);
  }

  @Override
  public void inject(MessageSourceActivity messageSourceActivity) {
    injectMessageSourceActivity(messageSourceActivity);
  }

  @Override
  public void inject(AppStateFragmentActivity appStateFragmentActivity) {
    injectAppStateFragmentActivity(appStateFragmentActivity);
  }

  @Override
  public void inject(InboxAccountAuthenticator inboxAccountAuthenticator) {
    injectInboxAccountAuthenticator(inboxAccountAuthenticator);
  }

  @Override
  public void inject(ContactsSyncAdapterService contactsSyncAdapterService) {
    injectContactsSyncAdapterService(contactsSyncAdapterService);
  }

  @Override
  public void inject(ContactManageService contactManageService) {
    injectContactManageService(contactManageService);
  }

  @Override
  public void inject(UpdateReceiver updateReceiver) {
    injectUpdateReceiver(updateReceiver);
  }

  @Override
  public void inject(AccountChangedReciever accountChangedReciever) {
    injectAccountChangedReciever(accountChangedReciever);
  }

  /**
   * OutboxActivity receives only the three members set through
   * AppStateFragmentActivity_MembersInjector; the outbox data sources are given to
   * MessageQueueFragment instead.
   */
  @Override
  public void inject(OutboxActivity outboxActivity) {
    injectOutboxActivity(outboxActivity);
  }

  @Override
  public void inject(MessageQueueFragment messageQueueFragment) {
    injectMessageQueueFragment(messageQueueFragment);
  }

  @Override
  public void inject(CalendarSyncAdapter calendarSyncAdapter) {
    injectCalendarSyncAdapter(calendarSyncAdapter);
  }

  @Override
  public void inject(CalendarManageService calendarManageService) {
    injectCalendarManageService(calendarManageService);
  }

  @Override
  public void inject(ReplyIntentService replyIntentService) {
    injectReplyIntentService(replyIntentService);
  }

  @Override
  public void inject(ReplyMessageCancelIntent replyMessageCancelIntent) {
    injectReplyMessageCancelIntent(replyMessageCancelIntent);
  }

  @Override
  public void inject(SyncManagment syncManagment) {
    injectSyncManagment(syncManagment);
  }

  /**
   * This and the MessagingServiceImpl overload fill the same four kinds of member, but only
   * MessagingServiceImpl also receives a sync requester.
   */
  @Override
  public void inject(MyFirebaseMessagingService myFirebaseMessagingService) {
    injectMyFirebaseMessagingService(myFirebaseMessagingService);
  }

  @Override
  public void inject(MoveToDialogFragment moveToDialogFragment) {
    injectMoveToDialogFragment(moveToDialogFragment);
  }

  @Override
  public void inject(FolderListFragment folderListFragment) {
    injectFolderListFragment(folderListFragment);
  }

  /**
   * A FolderViewModel passed here is filled directly; this is separate from the folderViewModel
   * the module supplies to EnvelopeListFragment and MessageQueueFragment.
   */
  @Override
  public void inject(FolderViewModel folderViewModel) {
    injectFolderViewModel(folderViewModel);
  }

  @Override
  public void inject(FolderSettingsListFragment fragment) {
    injectFolderSettingsListFragment(fragment);
  }

  @Override
  public void inject(FolderSettingsActivity folderSettingsActivity) {
    injectFolderSettingsActivity(folderSettingsActivity);
  }

  /**
   * A no-op: the instance is returned to the caller with no field changed, so any dependency it
   * needs must come from elsewhere.
   */
  @Override
  public void inject(MyHmsMessagingService myHmsMessagingService) {
    // This component does not need to inject this instance
  }

  /**
   * Also a no-op; calling it is harmless and only satisfies the MailAppComponent interface.
   */
  @Override
  public void inject(MessageUtils messageUtils) {
    // This component does not need to inject this instance
  }

  /**
   * No-op like the overloads above; passing null would not throw here, because the parameter is
   * never touched.
   */
  @Override
  public void inject(NotificationRemovalBroadcastReceiver notificationRemovalBroadcastReceiver) {
    // This component does not need to inject this instance
  }

  /**
   * Forwards to the helper that fills prefs, AppConf, push service factory, account manager and
   * sync requester.
   */
  @Override
  public void inject(MessagingServiceImpl messagingServiceImpl) {
    injectMessagingServiceImpl(messagingServiceImpl);
  }

  /**
   * Nothing is injected, so a caller may invoke this at any time without side effects.
   */
  @Override
  public void inject(CalendarSyncService calendarSyncService) {
    // This component does not need to inject this instance
  }

  /**
   * No-op; the argument is ignored entirely.
   */
  @Override
  public void inject(SelectedFolderPreferences selectedFolderPreferences) {
    // This component does not need to inject this instance
  }

  /**
   * Fills a MainActivity in two stages: first the three members declared by
   * AppStateFragmentActivity, then fifteen members through MainActivity_MembersInjector, giving
   * eighteen setter calls in total.
   */
  private MainActivity injectMainActivity(MainActivity instance) {
    // Base-type members are set first so that anything in the subclass injector relying on them
    // finds them already assigned.
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    // The authentication helper is fetched fresh from the module for this call and again for the
    // MainActivity-level setter below; any sharing between the two depends on the module.
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MainActivity_MembersInjector.injectUserPrefsFactory(instance, MailAppModule_GetUserPrefsFactoryFactory.getUserPrefsFactory(mailAppModule));
    // AppConf, prefs and the authentication helper are requested a second time here for the
    // MainActivity-level members, independent of the values passed to the base-type setters above.
    MainActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MainActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MainActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // The member named NotificationRegistrationFactory receives the module's
    // notificationRegistrantFactory; the setter name and the factory name differ, so search for
    // both when tracing it.
    MainActivity_MembersInjector.injectNotificationRegistrationFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    MainActivity_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    MainActivity_MembersInjector.injectVersionService(instance, MailAppModule_VersionServiceFactory.versionService(mailAppModule));
    MainActivity_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    MainActivity_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    // The member called OkHttpClientBuilder is filled from the module's okHttpClient factory
    // method.
    MainActivity_MembersInjector.injectOkHttpClientBuilder(instance, MailAppModule_OkHttpClientFactory.okHttpClient(mailAppModule));
    MainActivity_MembersInjector.injectLetterTileProvider(instance, MailAppModule_LetterTileProviderFactory.letterTileProvider(mailAppModule));
    MainActivity_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    MainActivity_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    MainActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MainActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    // Returning the instance lets the helper be used in an expression, though the public inject
    // method ignores it.
    return instance;
  }

  /**
   * A MessageActivity gets the base activity members plus two envelope data source factories and
   * the avatar provider, six setter calls in all.
   */
  private MessageActivity injectMessageActivity(MessageActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // Both the plain and the Rx envelope data source factories are supplied, so the activity can
    // use either kind of access.
    MessageActivity_MembersInjector.injectEnvelopeDatasource(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    MessageActivity_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    MessageActivity_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    return instance;
  }

  /**
   * An EnvelopeListFragment gets three base members through InboxFragment_MembersInjector and then
   * eleven of its own, fourteen setter calls in total.
   */
  private EnvelopeListFragment injectEnvelopeListFragment(EnvelopeListFragment instance) {
    // InboxFragment-level members are set before the fragment's own ones, matching the base-first
    // order used for activities.
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // Prefs, AppConf and the authentication helper are requested again here for the fragment's own
    // setters, separately from the values passed to the InboxFragment setters above.
    EnvelopeListFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectEnvelopeFactory(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    // The member named Oplog factory is filled from the module's Rx op log data source factory.
    EnvelopeListFragment_MembersInjector.injectOplogFactory(instance, MailAppModule_RxopLogDataSourceFactoryFactory.rxopLogDataSourceFactory(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    EnvelopeListFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    // The folder view model comes from the module rather than from this component's
    // FolderViewModel overload, so no FolderViewModel setters run on it here.
    EnvelopeListFragment_MembersInjector.injectFolderViewModel(instance, MailAppModule_FolderViewModelFactory.folderViewModel(mailAppModule));
    // The member called FolderActions is given the module's folderActionDispatchFactory.
    EnvelopeListFragment_MembersInjector.injectFolderActions(instance, MailAppModule_FolderActionDispatchFactoryFactory.folderActionDispatchFactory(mailAppModule));
    return instance;
  }

  /**
   * The account authenticator activity is not routed through
   * AppStateFragmentActivity_MembersInjector; all eight of its members are set through its own
   * injector.
   */
  private InboxAccountAuthenticatorActivity injectInboxAccountAuthenticatorActivity(
      InboxAccountAuthenticatorActivity instance) {
    InboxAccountAuthenticatorActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectUserPrefsFactory(instance, MailAppModule_GetUserPrefsFactoryFactory.getUserPrefsFactory(mailAppModule));
    InboxAccountAuthenticatorActivity_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    // Receives the V2 user data syncer factory, the same one MailSyncAdapter receives.
    InboxAccountAuthenticatorActivity_MembersInjector.injectUserDataSyncerFactory(instance, MailAppModule_UserDataSyncerFactoryV2Factory.userDataSyncerFactoryV2(mailAppModule));
    return instance;
  }

  /**
   * MailSyncAdapter is the widest non-UI consumer here: account manager, content resolver, config,
   * prefs, both service builder factories, the mailer API service, logger, folder sync, folder
   * repository and the user data syncer factory.
   */
  private MailSyncAdapter injectMailSyncAdapter(MailSyncAdapter instance) {
    MailSyncAdapter_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    MailSyncAdapter_MembersInjector.injectContentResolver(instance, MailAppModule_ContentResolverFactory.contentResolver(mailAppModule));
    MailSyncAdapter_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MailSyncAdapter_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    // The original service builder factory is set here, and the V2 one a few setters later, so
    // both are available to the adapter at once.
    MailSyncAdapter_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    // The member named MailerApiServiceFactory is filled from the module's mailerApiService
    // method.
    MailSyncAdapter_MembersInjector.injectMailerApiServiceFactory(instance, MailAppModule_MailerApiServiceFactory.mailerApiService(mailAppModule));
    MailSyncAdapter_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    MailSyncAdapter_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    MailSyncAdapter_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    MailSyncAdapter_MembersInjector.injectServiceBuilderFactoryV2(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    MailSyncAdapter_MembersInjector.injectUserDataSyncerFactory(instance, MailAppModule_UserDataSyncerFactoryV2Factory.userDataSyncerFactoryV2(mailAppModule));
    return instance;
  }

  /**
   * PreferencesActivity receives only prefs and AppConf, and it is not passed through the
   * AppStateFragmentActivity injector.
   */
  private PreferencesActivity injectPreferencesActivity(PreferencesActivity instance) {
    PreferencesActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    PreferencesActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * The fragment receives more than its activity: besides prefs and AppConf it gets the
   * authentication helper, service builder factory and notification registrant factory.
   */
  private PreferencesActivity.PrefsFragment injectPrefsFragment(PreferencesActivity.PrefsFragment instance) {
    PreferencesActivity_PrefsFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    PreferencesActivity_PrefsFragment_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    return instance;
  }

  /**
   * ComposeFragment gets the InboxFragment base members followed by five of its own, eight setter
   * calls.
   */
  private ComposeFragment injectComposeFragment(ComposeFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // The member named ContactDataSourceFactory receives the module's contactDataSource.
    ComposeFragment_MembersInjector.injectContactDataSourceFactory(instance, MailAppModule_ContactDataSourceFactory.contactDataSource(mailAppModule));
    ComposeFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    ComposeFragment_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    // Identity API service factory is set only on ComposeFragment in this component.
    ComposeFragment_MembersInjector.injectIdentityApiServiceFactory(instance, MailAppModule_IdentityApiServiceFactoryFactory.identityApiServiceFactory(mailAppModule));
    ComposeFragment_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    return instance;
  }

  /**
   * MessageFragment gets the base members, a URL downloader factory, service builder factory,
   * cached message service factory, Rx envelope data source and folder action dispatch factory.
   */
  private MessageFragment injectMessageFragment(MessageFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageFragment_MembersInjector.injectUrlDownloaderFactory(instance, MailAppModule_UrlDownloaderFactoryFactory.urlDownloaderFactory(mailAppModule));
    MessageFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    // The member named CachedMessageApiServiceFactory is filled from the module's
    // cachedMessageServiceFactory method.
    MessageFragment_MembersInjector.injectCachedMessageApiServiceFactory(instance, MailAppModule_CachedMessageServiceFactoryFactory.cachedMessageServiceFactory(mailAppModule));
    MessageFragment_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    MessageFragment_MembersInjector.injectFolderActions(instance, MailAppModule_FolderActionDispatchFactoryFactory.folderActionDispatchFactory(mailAppModule));
    return instance;
  }

  /**
   * ComposeActivity needs nothing beyond the three base activity members.
   */
  private ComposeActivity injectComposeActivity(ComposeActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    return instance;
  }

  /**
   * Gets the base activity members, then its own authentication helper setter and a mailer API
   * service.
   */
  private SendFeedbackActivity injectSendFeedbackActivity(SendFeedbackActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // The authentication helper is requested from the module again for the
    // SendFeedbackActivity-level setter, separate from the base-type one above.
    SendFeedbackActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    SendFeedbackActivity_MembersInjector.injectMailerApiServiceFactory(instance, MailAppModule_MailerApiServiceFactory.mailerApiService(mailAppModule));
    return instance;
  }

  /**
   * Besides the base activity members, only the folder repository is set.
   */
  private WidgetConfigurationActivity injectWidgetConfigurationActivity(
      WidgetConfigurationActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    WidgetConfigurationActivity_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    return instance;
  }

  /**
   * Like SendFeedbackActivity, this sets an authentication helper at both the base and subclass
   * level, then adds the service builder factory.
   */
  private MessageSourceActivity injectMessageSourceActivity(MessageSourceActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageSourceActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    MessageSourceActivity_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    return instance;
  }

  /**
   * Used when the object's type resolves to AppStateFragmentActivity itself; only the three base
   * members exist to fill.
   */
  private AppStateFragmentActivity injectAppStateFragmentActivity(
      AppStateFragmentActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    return instance;
  }

  /**
   * The authenticator receives service builder factory, account manager, AppConf, prefs and
   * authentication helper, all through its own injector.
   */
  private InboxAccountAuthenticator injectInboxAccountAuthenticator(
      InboxAccountAuthenticator instance) {
    InboxAccountAuthenticator_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxAccountAuthenticator_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    return instance;
  }

  /**
   * The contacts sync service gets AppConf, the V2 contact syncer factory, a service builder
   * factory, the local address book factory and a contact observing importer.
   */
  private ContactsSyncAdapterService injectContactsSyncAdapterService(
      ContactsSyncAdapterService instance) {
    ContactsSyncAdapterService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectContactSyncerFactory(instance, MailAppModule_ContactSyncerFactoryV2Factory.contactSyncerFactoryV2(mailAppModule));
    // The member named ServiceBuilderFactory is filled with the V2 service builder factory here,
    // whereas ContactManageService gets the original one.
    ContactsSyncAdapterService_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    ContactsSyncAdapterService_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    // The member named Importer receives the module's contactObservingImporter.
    ContactsSyncAdapterService_MembersInjector.injectImporter(instance, MailAppModule_ContactObservingImporterFactory.contactObservingImporter(mailAppModule));
    return instance;
  }

  /**
   * Shares the V2 contact syncer and local address book factory with the contacts sync service,
   * but not the importer.
   */
  private ContactManageService injectContactManageService(ContactManageService instance) {
    ContactManageService_MembersInjector.injectContactSyncerFactory(instance, MailAppModule_ContactSyncerFactoryV2Factory.contactSyncerFactoryV2(mailAppModule));
    // Unlike the contacts sync service above, this member gets the original, non-V2 service
    // builder factory.
    ContactManageService_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    ContactManageService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ContactManageService_MembersInjector.injectLocalAddressBookFactory(instance, MailAppModule_LocalAddressBookFactoryFactory.localAddressBookFactory(mailAppModule));
    return instance;
  }

  /**
   * The update receiver needs only the notification registrant factory, account manager and
   * AppConf.
   */
  private UpdateReceiver injectUpdateReceiver(UpdateReceiver instance) {
    UpdateReceiver_MembersInjector.injectNotificationRegistrantFactory(instance, MailAppModule_NotificationRegistrantFactoryFactory.notificationRegistrantFactory(mailAppModule));
    UpdateReceiver_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    UpdateReceiver_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    return instance;
  }

  /**
   * The account change receiver gets AppConf, the account manager, a service builder factory and
   * the folder repository.
   */
  private AccountChangedReciever injectAccountChangedReciever(AccountChangedReciever instance) {
    AccountChangedReciever_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    // The member named Am receives the module's accountManager.
    AccountChangedReciever_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    AccountChangedReciever_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    AccountChangedReciever_MembersInjector.injectFolderRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    return instance;
  }

  /**
   * Only the base activity members are filled; see MessageQueueFragment for the outbox
   * dependencies.
   */
  private OutboxActivity injectOutboxActivity(OutboxActivity instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    return instance;
  }

  /**
   * MessageQueueFragment has the longest fragment setup here: three InboxFragment members and then
   * eleven of its own, fourteen setter calls.
   */
  private MessageQueueFragment injectMessageQueueFragment(MessageQueueFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // Two outbox sources are set: the Rx outbox data source itself here, and the Rx outbox data
    // source factory further down.
    MessageQueueFragment_MembersInjector.injectOutboxDataSource(instance, MailAppModule_RxOutboxDataSourceFactory.rxOutboxDataSource(mailAppModule));
    MessageQueueFragment_MembersInjector.injectAvatarProvider(instance, MailAppModule_AvatarProviderFactory.avatarProvider(mailAppModule));
    MessageQueueFragment_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    MessageQueueFragment_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryFactory.serviceBuilderFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    MessageQueueFragment_MembersInjector.injectEnvelopeFactory(instance, MailAppModule_EnvelopeDataSourceFactoryFactory.envelopeDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectOplogFactory(instance, MailAppModule_RxopLogDataSourceFactoryFactory.rxopLogDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    // The member named RxOutboxFactory is filled from rxoutboxDataSourceFactory, distinct from the
    // data source set earlier.
    MessageQueueFragment_MembersInjector.injectRxOutboxFactory(instance, MailAppModule_RxoutboxDataSourceFactoryFactory.rxoutboxDataSourceFactory(mailAppModule));
    MessageQueueFragment_MembersInjector.injectFolderViewModel(instance, MailAppModule_FolderViewModelFactory.folderViewModel(mailAppModule));
    return instance;
  }

  /**
   * The calendar sync adapter receives AppConf, account manager, logger, the CalDAV facade factory
   * and permissions.
   */
  private CalendarSyncAdapter injectCalendarSyncAdapter(CalendarSyncAdapter instance) {
    CalendarSyncAdapter_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectAccountManager(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectLogger(instance, MailAppModule_LoggerFactory.logger(mailAppModule));
    // The member named CaldavFacadeFactory receives the module's caldavFacade.
    CalendarSyncAdapter_MembersInjector.injectCaldavFacadeFactory(instance, MailAppModule_CaldavFacadeFactory.caldavFacade(mailAppModule));
    CalendarSyncAdapter_MembersInjector.injectPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    return instance;
  }

  /**
   * Only the CalDAV facade is set, under the member name FacadeFactory.
   */
  private CalendarManageService injectCalendarManageService(CalendarManageService instance) {
    CalendarManageService_MembersInjector.injectFacadeFactory(instance, MailAppModule_CaldavFacadeFactory.caldavFacade(mailAppModule));
    return instance;
  }

  /**
   * The notification reply service gets AppConf and the Rx envelope data source factory.
   */
  private ReplyIntentService injectReplyIntentService(ReplyIntentService instance) {
    ReplyIntentService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ReplyIntentService_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    return instance;
  }

  /**
   * Receives exactly the same two dependencies as ReplyIntentService.
   */
  private ReplyMessageCancelIntent injectReplyMessageCancelIntent(
      ReplyMessageCancelIntent instance) {
    ReplyMessageCancelIntent_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    ReplyMessageCancelIntent_MembersInjector.injectRxenvelopeDatasource(instance, MailAppModule_RxenvelopeDataSourceFactoryFactory.rxenvelopeDataSourceFactory(mailAppModule));
    return instance;
  }

  /**
   * SyncManagment is filled as an AppStateFragmentActivity first, then receives the permissions
   * object.
   */
  private SyncManagment injectSyncManagment(SyncManagment instance) {
    AppStateFragmentActivity_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    AppStateFragmentActivity_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    // The setter named SetPermissions receives the module's inboxPermissions.
    SyncManagment_MembersInjector.injectSetPermissions(instance, MailAppModule_InboxPermissionsFactory.inboxPermissions(mailAppModule));
    return instance;
  }

  /**
   * Gets prefs, AppConf, the push API service factory and the account manager.
   */
  private MyFirebaseMessagingService injectMyFirebaseMessagingService(
      MyFirebaseMessagingService instance) {
    MyFirebaseMessagingService_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MyFirebaseMessagingService_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    // The member named PushServiceFactory receives the module's pushApiServiceFactory.
    MyFirebaseMessagingService_MembersInjector.injectPushServiceFactory(instance, MailAppModule_PushApiServiceFactoryFactory.pushApiServiceFactory(mailAppModule));
    MyFirebaseMessagingService_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    return instance;
  }

  /**
   * The dialog fragment receives only the application object.
   */
  private MoveToDialogFragment injectMoveToDialogFragment(MoveToDialogFragment instance) {
    MoveToDialogFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * FolderListFragment gets the three InboxFragment members, then the sync requester, account
   * manager and application.
   */
  private FolderListFragment injectFolderListFragment(FolderListFragment instance) {
    InboxFragment_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    InboxFragment_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    InboxFragment_MembersInjector.injectAuthenticationHelper(instance, MailAppModule_AuthenticationHelperFactory.authenticationHelper(mailAppModule));
    FolderListFragment_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    FolderListFragment_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    FolderListFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * FolderViewModel receives eight members, none through a base-type injector.
   */
  private FolderViewModel injectFolderViewModel(FolderViewModel instance) {
    FolderViewModel_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    // This view model gets the V2 service builder factory under the member name
    // ServiceBuilderFactory.
    FolderViewModel_MembersInjector.injectServiceBuilderFactory(instance, MailAppModule_ServiceBuilderFactoryV2Factory.serviceBuilderFactoryV2(mailAppModule));
    FolderViewModel_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    // The member named RxenvelopeFactory is filled from the module's coroutineEnvelopeFactory, not
    // from the Rx envelope factory used by the fragments above.
    FolderViewModel_MembersInjector.injectRxenvelopeFactory(instance, MailAppModule_CoroutineEnvelopeFactoryFactory.coroutineEnvelopeFactory(mailAppModule));
    // Likewise, the Oplog factory member here receives the coroutine op log factory.
    FolderViewModel_MembersInjector.injectOplogFactory(instance, MailAppModule_CoroutineOplogFactoryFactory.coroutineOplogFactory(mailAppModule));
    FolderViewModel_MembersInjector.injectFoldersRepository(instance, MailAppModule_FolderRepositoryFactory.folderRepository(mailAppModule));
    // The member named OutboxDs receives the module's outboxDataSource, the non-Rx variant.
    FolderViewModel_MembersInjector.injectOutboxDs(instance, MailAppModule_OutboxDataSourceFactory.outboxDataSource(mailAppModule));
    FolderViewModel_MembersInjector.injectFolderSync(instance, MailAppModule_FolderSyncFactory.folderSync(mailAppModule));
    return instance;
  }

  /**
   * Only the application object is set.
   */
  private FolderSettingsListFragment injectFolderSettingsListFragment(
      FolderSettingsListFragment instance) {
    FolderSettingsListFragment_MembersInjector.injectApplication(instance, MailAppModule_ApplicationFactory.application(mailAppModule));
    return instance;
  }

  /**
   * Only prefs are set; the activity is not passed through the AppStateFragmentActivity injector.
   */
  private FolderSettingsActivity injectFolderSettingsActivity(FolderSettingsActivity instance) {
    FolderSettingsActivity_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    return instance;
  }

  /**
   * Fills the same members as the Firebase messaging service helper and additionally the mail sync
   * requester.
   */
  private MessagingServiceImpl injectMessagingServiceImpl(MessagingServiceImpl instance) {
    MessagingServiceImpl_MembersInjector.injectPrefs(instance, MailAppModule_PrefsFactory.prefs(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectAppConf(instance, MailAppModule_AppConfFactory.appConf(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectPushServiceFactory(instance, MailAppModule_PushApiServiceFactoryFactory.pushApiServiceFactory(mailAppModule));
    MessagingServiceImpl_MembersInjector.injectAm(instance, MailAppModule_AccountManagerFactory.accountManager(mailAppModule));
    // The sync requester is the one member this service has beyond MyFirebaseMessagingService.
    MessagingServiceImpl_MembersInjector.injectSyncRequester(instance, MailAppModule_MailSyncRequesterFactory.mailSyncRequester(mailAppModule));
    return instance;
  }

  /**
   * Collects the single module the component needs; build() may be called more than once, and each
   * call returns a new component sharing the same module.
   */
  public static final class Builder {
    /**
     * Stays null until mailAppModule(...) is called with a non-null value.
     */
    private MailAppModule mailAppModule;

    /**
     * Private so builders are obtained only through DaggerMailAppComponent.builder().
     */
    private Builder() {
    }

    /**
     * Calling this again replaces the stored module; the last non-null value wins.
     */
    public Builder mailAppModule(MailAppModule mailAppModule) {
      // A null argument makes Preconditions.checkNotNull throw a NullPointerException, and the
      // previously stored module is left unchanged.
      this.mailAppModule = Preconditions.checkNotNull(mailAppModule);
      return this;
    }

    /**
     * For example, builder().build() with no module set fails, while
     * builder().mailAppModule(m).build() returns a component backed by m.
     */
    public MailAppComponent build() {
      // Throws IllegalStateException when no module was set, so a component can never exist with a
      // null module.
      Preconditions.checkBuilderRequirement(mailAppModule, MailAppModule.class);
      // The component receives the builder's module as it stands at this moment; changing the
      // builder afterwards does not affect components already built.
      return new DaggerMailAppComponent(mailAppModule);
    }
  }
}
