/*
 * Feeds the list that PostJBWidgetProvider binds to R.id.widget_message_list. The widget id from
 * the constructing intent selects a stored WidgetConf, whose account and mailbox decide the
 * envelope query. onCreate and onDataSetChanged open the cursor, getCount and getViewAt read it,
 * and onDestroy closes it, so every read assumes onCreate has already run.
 */
package lv.inbox.mailapp.activity.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.main.EnvelopeListFragment;
import lv.inbox.mailapp.dal.envelope.EnvelopeDataSource;
import lv.inbox.mailapp.dal.envelope.EnvelopeHelper;
import lv.inbox.mailapp.rest.model.EmailAddress;
import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.DateUtil;

public class MessageListRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

    private final static String TAG = MessageListRemoteViewsFactory.class.getName();
    private Cursor cursor;
    private int appWidgetId;
    private AppConf appConf;
    private Context context;

    public MessageListRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        // Without the extra, the id is INVALID_APPWIDGET_ID, and getCursor reads the configuration
        // stored for that id.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        appConf = AppConf.get(context);
    }

    @Override
    public void onCreate() {
        cursor = getCursor();
    }

    @Override
    public void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }

    @Override
    public RemoteViews getViewAt(int position) {

        // Each call first positions the cursor, because EnvelopeHelper maps whatever row the
        // cursor currently points at.
        cursor.moveToPosition(position);
        Envelope envelope = EnvelopeHelper.cursorToEnvelope(cursor, appConf);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_item);
        row.setTextViewText(R.id.testDate, DateUtil.dateToString(envelope.getRecievedDateTime(),context));
        row.setTextViewText(R.id.textSubject, envelope.getSubject());
        row.setTextViewText(R.id.textFrom, getFromByEnvelope(envelope));

        // Only one status dot is shown, chosen in the order replied, forwarded, unseen. For
        // example, an unseen message that was also forwarded gets the forwarded dot.
        if (envelope.isAnswered()) {
            row.setImageViewResource(R.id.message_flag, R.drawable.dot_replied);
        } else if (envelope.isForwarded()){
            row.setImageViewResource(R.id.message_flag, R.drawable.dot_forwarded);
        } else if (envelope.isUnseen()) {
            row.setImageViewResource(R.id.message_flag, R.drawable.dot);
        } else {
            row.setImageViewResource(R.id.message_flag, R.drawable.empty);
        }

        if (envelope.isImportant()) {
            row.setImageViewResource(R.id.flag_important, R.drawable.ic_flag_important);
        } else {
            row.setImageViewResource(R.id.flag_important, R.drawable.empty);
        }


        if (envelope.isHasAttachments()) {
            row.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.ic_action_attachment);
        } else {
            row.setImageViewResource(R.id.message_list_item_attachemt, R.drawable.empty);
        }


        Intent i = new Intent();
        Bundle extras = new Bundle();
        // Only the row id is carried here. It is merged into the template set by
        // PostJBWidgetProvider, which already holds CLICK_ACTION, the account and the folder.
        extras.putLong(EnvelopeListFragment.ENVELOPE_ROWID, cursor.getLong(cursor.getColumnIndex("_id")));
        i.putExtras(extras);
        row.setOnClickFillInIntent(R.id.widget_item, i);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null makes the host use its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {
        // Runs after the widget manager is told the list data changed. The old cursor is closed
        // before the new one replaces it, so none is left open.
        if (cursor != null) {
            cursor.close();
        }
        cursor = getCursor();
    }

    private Cursor getCursor() {
        // The configuration is read again on every query, so a changed account or mailbox for this
        // widget takes effect from the next data refresh.
        WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
        EnvelopeDataSource ds = new EnvelopeDataSource(context, conf.getAccount());
        return ds.getCursorForEnvelopesByFolderFlagAndQuery(conf.getMailbox(),  0, null);
    }

    private String getFromByEnvelope(Envelope envelope) {
        EmailAddress[] addresses = envelope.getFroms();
        // Only the first sender is shown. With no senders, the unknown string is used instead.
        if (addresses.length > 0) {
            return addresses[0].toString();
        }
        return context.getString(R.string.unknown);
    }
}
