/*
 * Declares the Dagger object graph built from MailAppModule. Each inject method names a class
 * whose annotated fields Dagger fills when an instance is passed in. The four provision methods
 * hand out Prefs, Context, Gson and AppConf directly to code that holds the component. The
 * implementation is DaggerMailAppComponent, built in MailAppApplication.onCreate. Each target has
 * to be passed to its inject method before its injected fields are read, and a class with no
 * inject method here receives nothing from this component.
 */
package lv.inbox.mailapp;

import android.content.Context;

import com.google.gson.Gson;

import dagger.Component;

import lv.inbox.auth.AccountChangedReciever;
import lv.inbox.auth.InboxAccountAuthenticator;
import lv.inbox.auth.InboxAccountAuthenticatorActivity;
import lv.inbox.mailapp.activity.AppStateFragmentActivity;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.compose.ComposeFragment;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.activity.message.MessageFragment;
import lv.inbox.mailapp.activity.message.MessageSourceActivity;
import lv.inbox.mailapp.activity.message.MessageUtils;
import lv.inbox.mailapp.activity.message.ReplyMessageCancelIntent;
import lv.inbox.mailapp.activity.outbox.MessageQueueFragment;
import lv.inbox.mailapp.activity.outbox.OutboxActivity;
import lv.inbox.mailapp.activity.settings.ContactManageService;
import lv.inbox.mailapp.activity.settings.PreferencesActivity;
import lv.inbox.mailapp.activity.settings.SendFeedbackActivity;
import lv.inbox.mailapp.activity.settings.SyncManagment;
import lv.inbox.mailapp.activity.widget.WidgetConfigurationActivity;
import lv.inbox.mailapp.notification.NotificationRemovalBroadcastReceiver;
import lv.inbox.mailapp.notification.ReplyIntentService;
import lv.inbox.mailapp.sync.ContactsSyncAdapterService;
import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.mailapp.sync.UpdateReceiver;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarManageService;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncAdapter;
import lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;
import lv.inbox.v2.folders.FolderViewModel;
import lv.inbox.v2.folders.MoveToDialogFragment;
import lv.inbox.v2.folders.settings.FolderSettingsActivity;
import lv.inbox.v2.folders.settings.FolderSettingsListFragment;
import lv.inbox.v2.folders.settings.SelectedFolderPreferences;

import org.jetbrains.annotations.NotNull;

/**
 * MailAppModule is the only module listed, so every dependency a target needs must have a binding
 * there, or Dagger rejects the component.
 */
@Component(modules = MailAppModule.class)
public interface MailAppComponent {

    /**
     * The overload is chosen by the static type of the argument. Passing a subclass picks its
     * parent's overload and fills only the fields the parent declares.
     */
    void inject(MainActivity mainActivity);

    void inject(AccountChangedReciever accountChangedReciever);

    /**
     * The authenticator's five fields are the ones InboxAccountAuthenticator_MembersInjector sets
     * from providers in this graph.
     */
    void inject(InboxAccountAuthenticator inboxAccountAuthenticator);

    void inject(MessageSourceActivity messageSourceActivity);

    void inject(MessagingServiceImpl messagingService);

    void inject(MyFirebaseMessagingService messagingService);

    void inject(MessageFragment messageFragment);

    void inject(EnvelopeListFragment envelopeListFragment);

    void inject(MessageActivity messageActivity);

    void inject(WidgetConfigurationActivity widgetConfigurationActivity);

    void inject(InboxAccountAuthenticatorActivity authenticatorActivity);

    void inject(MessageUtils messageUtils);

    void inject(SendFeedbackActivity sendFeedbackActivity);

    void inject(ComposeActivity composeActivity);

    void inject(ComposeFragment composeFragment);

    void inject(MailSyncAdapter mailSyncAdapter);

    void inject(ReplyMessageCancelIntent replyMessageCancelIntent);

    void inject(ReplyIntentService replyIntentService);

    void inject(NotificationRemovalBroadcastReceiver notificationRemovalBroadcastReceiver);

    void inject(PreferencesActivity preferencesActivity);

    void inject(MoveToDialogFragment moveToDialogFragment);

    void inject(MessageQueueFragment messageQueueFragment);

    void inject(AppStateFragmentActivity appStateFragmentActivity);

    void inject(OutboxActivity outboxActivity);

    void inject(ContactsSyncAdapterService contactsSyncAdapterService);

    void inject(ContactManageService contactManageService);

    /**
     * The parameter is the nested fragment class, not PreferencesActivity, so the activity and its
     * fragment are injected separately.
     */
    void inject(PreferencesActivity.PrefsFragment prefsFragment);

    /**
     * Provision methods return instances straight from the graph to callers that hold the
     * component, for example through MailAppApplication.getComponent, without any field injection.
     */
    Prefs prefs();

    Context context();

    Gson gson();

    AppConf appConf();

    void inject(UpdateReceiver updateReceiver);

    void inject(MyHmsMessagingService myHmsMessagingService);

    void inject(CalendarManageService calendarManageService);

    void inject(CalendarSyncAdapter calendarSyncAdapter);

    void inject(SyncManagment syncManagment);

    void inject(CalendarSyncService calendarSyncService);

    /**
     * View models such as FolderViewModel are field-injected like the screens, so one must be
     * passed in here before its fields are used.
     */
    void inject(@NotNull FolderViewModel folderViewModel);

    void inject(@NotNull FolderSettingsActivity viewModel);

    void inject(@NotNull FolderSettingsListFragment folderSettingsListFragment);

    void inject(@NotNull SelectedFolderPreferences selectedFolderPreferences);

    void inject(@NotNull FolderListFragment folderListFragment);

}
