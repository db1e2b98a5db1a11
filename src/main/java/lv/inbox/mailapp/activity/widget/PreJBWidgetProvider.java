/*
 * Builds the compat widget, which has no list adapter. updateAppWidget sets the header and two
 * buttons, then a background task queries the configured folder and adds up to five message rows
 * before pushing the whole RemoteViews to the widget manager. Each row carries its own click
 * PendingIntent from cursorToRemoteView. A content observer, registered once per process on the
 * envelope list URI, rebuilds every widget on any change, and onReceive turns the broadcast clicks
 * into activity launches.
 */
package lv.inbox.mailapp.activity.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.RemoteViews;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;

/**
 * Implementation of App Widget functionality.
 */
public class PreJBWidgetProvider extends AppWidgetProvider {
    /**
     * Set on the first onUpdate and kept for the process. It is used only to build the observed
     * URI.
     */
    private static AppConf appConf;
    /**
     * Registered once per process. Because the observer is an inner class, it also keeps the
     * provider instance that created it.
     */
    private static MailDataProviderObserver sDataObserver;

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
        super.onEnabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (appConf == null) {
            appConf = AppConf.get(context);
        }
        ContentResolver cr = context.getContentResolver();
        if (sDataObserver == null) {
            final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            final ComponentName cn = new ComponentName(context, InboxAppWidgetProvider.class);
            // Built without a Handler.
            sDataObserver = new MailDataProviderObserver(context, mgr, cn, null);
            cr.registerContentObserver(InboxContentUriResolver.getEnvelopeListUri(appConf), true, sDataObserver);
        }

// Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each click broadcast is relayed to an activity along with the clicked intent's extras.
        // NEW_TASK is required to start an activity from a receiver context.
        if (action.equals(InboxAppWidgetProvider.COMPOSE_ACTION)) {
            Intent composeIntent = new Intent(context, ComposeActivity.class);
            composeIntent.putExtras(intent.getExtras());
            composeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(composeIntent);
        } else if (action.equals(InboxAppWidgetProvider.OPEN_MAILBOX_ACTION)) {
            Intent openMailboxIntent = new Intent(context, MainActivity.class);
            openMailboxIntent.putExtras(intent.getExtras());
            openMailboxIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openMailboxIntent);

        } else if (action.equals(InboxAppWidgetProvider.CLICK_ACTION)) {
            Intent messageActIntent = new Intent(context, MessageActivity.class);
            messageActIntent.putExtras(intent.getExtras());
            messageActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(messageActIntent);
        }
        super.onReceive(context, intent);
    }


    /**
     * This layout has no adapter to notify, so each change runs updateAppWidget for every widget.
     * Each of those calls starts a new background query that replaces all of that widget's rows.
     */
    public class MailDataProviderObserver extends ContentObserver {
        private AppWidgetManager mAppWidgetManager;
        private ComponentName mComponentName;
        private final Context context;

        public MailDataProviderObserver(Context context, AppWidgetManager mgr, ComponentName cn, Handler h) {
            super(h);
            mAppWidgetManager = mgr;
            mComponentName = cn;
            this.context = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            // The data has changed, so rebuild every widget of this provider.
            int[] ids = mAppWidgetManager.getAppWidgetIds(mComponentName);
            for (int appWidgetId : ids) {
                updateAppWidget(context, mAppWidgetManager, appWidgetId);
            }
        }

    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                       int appWidgetId) {

        // Declared final so the anonymous task below can still use them after this method has
        // returned.
        final WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
        final EnvelopeDataSource envelopeDataSource = new EnvelopeDataSource(context, conf.getAccount());
        // Construct the RemoteViews object

        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_layout_compat);

        rv.setTextViewText(R.id.account_name, conf.getAccount());
        rv.setTextViewText(R.id.folder_name, conf.getMailbox());

        // Bind the click intent for the compose image on the widget
        final Intent composeIntent = new Intent(context, InboxAppWidgetProvider.class);
        composeIntent.setAction(InboxAppWidgetProvider.COMPOSE_ACTION);
        composeIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
        // The request code is the widget id, so each widget's compose button has its own
        // PendingIntent carrying that widget's extras. The same holds for the logo button below.
        rv.setOnClickPendingIntent(R.id.compose_btn,
                PendingIntent.getBroadcast(context, appWidgetId, composeIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));

        // Bind the click intent for the logo image on the widget to open mailbox list
        final Intent onClickIntent = new Intent(context, InboxAppWidgetProvider.class);
        onClickIntent.setAction(InboxAppWidgetProvider.OPEN_MAILBOX_ACTION);
        onClickIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
        onClickIntent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());


        rv.setOnClickPendingIntent(R.id.logo_btn,
                PendingIntent.getBroadcast(context, appWidgetId, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The container is cleared before rows are added, so the widget shows only rows from this
        // query.
        rv.removeAllViews(R.id.message_list_container);
        // The query and row building run off the calling thread. The widget is pushed only from
        // inside the task, so the header and buttons set above appear together with the rows.
        AsyncTask<Void, Void, Void> updTask = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... params) {
                try {
                    Cursor messageCursor = envelopeDataSource.getCursorForEnvelopesByFolderFlagAndQuery(conf.getMailbox(), 0, null);
                    // With no cursor, the task returns without updating the widget, which keeps
                    // whatever it showed before.
                    if (messageCursor == null){
                        return null;
                    }
                    messageCursor.moveToFirst();
                    // cnt counts the rows added. A folder with 3 envelopes gives 3 rows, and one
                    // with 8 gives the first 5 in cursor order.
                    int cnt = 0;
                    // At most five messages are shown in the compat widget
                    while (cnt < 5 && !messageCursor.isAfterLast()) {
                        // cursorToRemoteView reads only the current row, and the loop advances the
                        // cursor after it.
                        RemoteViews row = PreJBWidgetProvider.cursorToRemoteView(messageCursor, context, conf);
                        messageCursor.moveToNext();
                        rv.addView(R.id.message_list_container, row);
                        cnt++;
                    }
                    messageCursor.close();
                    // Called once, from the background thread, after all rows have been added.
                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                } catch (Exception e) {
                }

                return null;
            }
        };
        updTask.execute();
    }

    /**
     * Builds one row from the cursor's current position. Unlike the list factory, it uses action
     * icons and gives the row a complete PendingIntent of its own, because there is no template to
     * merge into.
     */
    private static RemoteViews cursorToRemoteView(Cursor cursor, Context context, WidgetConfigurationActivity.WidgetConf conf) {
        Envelope e = EnvelopeHelper.cursorToEnvelope(cursor, AppConf.get(context));
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        row.setTextViewText(R.id.testDate, DateUtil.dateToString(e.getRecievedDateTime(), context));
        row.setTextViewText(R.id.textSubject, e.getSubject());
        row.setTextViewText(R.id.textFrom, getFromByEnvelope(e, context));

        // One status icon is shown, chosen in the order replied, forwarded, unseen. For example,
        // an answered unseen message shows the reply icon.
        if (e.isAnswered()) {
            row.setImageViewResource(R.id.message_flag, R.drawable.ic_action_reply);
        } else if (e.isForwarded()) {
            row.setImageViewResource(R.id.message_flag, R.drawable.ic_action_forwarded);
        } else if (e.isUnseen()) {
            row.setImageViewResource(R.id.message_flag, R.drawable.ic_action_unread);
        } else {
            row.setImageViewResource(R.id.message_flag, R.drawable.empty);
        }

        if (e.isImportant()) {
            row.setImageViewResource(R.id.flag_important, R.drawable.ic_flag_important);
        } else {
            row.setImageViewResource(R.id.flag_important, R.drawable.empty);
        }


        if (e.isHasAttachments()) {
            row.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.ic_action_attachment);
        } else {
            row.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.empty);
        }
        Intent intent = new Intent(context, InboxAppWidgetProvider.class);
        intent.setAction(InboxAppWidgetProvider.CLICK_ACTION);
        intent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
        intent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
        intent.putExtra("subject", e.getSubject());
        intent.putExtra(EnvelopeListFragment.ENVELOPE_ROWID, cursor.getLong(cursor.getColumnIndex("_id")));
        // The request code is the envelope's msguid cast to int, so rows whose codes differ get
        // separate PendingIntents and keep their own extras. FLAG_UPDATE_CURRENT refreshes the
        // extras of a PendingIntent that already exists.
        row.setOnClickPendingIntent(R.id.widget_item, PendingIntent.getBroadcast(context, (int)e.getMsguid(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return row;
    }

    private static String getFromByEnvelope(Envelope envelope, Context context) {
        EmailAddress[] addresses = envelope.getFroms();
        // Only the first sender is shown. With no senders, the unknown string is used instead.
        if (addresses.length > 0) {
            return addresses[0].toString();
        }
        return context.getString(R.string.unknown);
    }
}
