/*
 * Builds the list-based widget. updateAppWidget either shows an account-removed layout or binds
 * the header, two buttons and a list whose rows come from InboxAppWidgetService. One content
 * observer per process, on the envelope list URI, tells the widget manager to refresh the list
 * whenever envelopes change, and that makes the list factory requery. Button and row clicks are
 * broadcast to InboxAppWidgetProvider, which passes them to onReceive here to start the matching
 * activity with the intent's extras.
 */
package lv.inbox.mailapp.activity.widget;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.RemoteViews;

import lv.inbox.mailapp.R;
import lv.inbox.mailapp.activity.compose.ComposeActivity;
import lv.inbox.mailapp.activity.main.MainActivity;
import lv.inbox.mailapp.activity.message.MessageActivity;
import lv.inbox.mailapp.dal.InboxContentUriResolver;
import lv.inbox.mailapp.util.AppConf;
import lv.inbox.mailapp.util.Prefs;
import lv.inbox.v2.folders.FolderListFragment;

import timber.log.Timber;

/**
 * Implementation of App Widget functionality.
 */
public class PostJBWidgetProvider extends AppWidgetProvider {
	/**
	 * Cached on the first onUpdate and kept for the process. It supplies the URI the observer
	 * watches.
	 */
	private static AppConf appConf;
	/**
	 * Registered at most once per process, because onUpdate only registers it while this field is
	 * still null.
	 */
	private static MailDataProviderObserver sDataObserver;
	/**
	 * Stays null in the shown code, so the observer is built without a Handler.
	 */
	private static Handler sWorkerQueue = null;

	/**
	 * True when no account of the app's account type has the name stored for this widget. With no
	 * accounts at all, every widget counts as deleted.
	 */
	private static boolean isDeleted(int appWidgetId, Context context) {
		WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);
		String accountName = conf.getAccount();
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType(AppConf.get(context).getAccountType());

		boolean isDeleted = true;
		for (Account a : accounts) {
			if (a.name.equals(accountName)) {
				isDeleted = false;
				break;
			}
		}
		return isDeleted;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
	                     int[] appWidgetIds) {
		if (appConf == null) {
			appConf = AppConf.get(context);
		}

		ContentResolver cr = context.getContentResolver();
		if (sDataObserver == null) {
			final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
			final ComponentName cn = new ComponentName(context, InboxAppWidgetProvider.class);
			sDataObserver = new MailDataProviderObserver(mgr, cn, sWorkerQueue);
			// notifyForDescendants is true, so changes to URIs below the envelope list URI also
			// trigger the observer.
			cr.registerContentObserver(InboxContentUriResolver.getEnvelopeListUri(appConf), true, sDataObserver);
		}

		// Perform this loop procedure for each App Widget that belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Each branch copies the clicked intent's extras into a new activity intent. NEW_TASK is
		// required because an activity is started from a receiver context.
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
	}

	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
	                            int appWidgetId) {

		Intent adapterIntent = new Intent(context, InboxAppWidgetService.class);
		adapterIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent comparison ignores extras, so encoding the intent, widget id included, into its
		// data makes the adapter intent differ per widget. This gives each widget its own factory.
		adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
		// This check runs before any other view work, so a widget whose account is gone shows only
		// the account-removed layout, with no buttons or list.
		if (isDeleted(appWidgetId, context)) {
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.account_removed);
			appWidgetManager.updateAppWidget(appWidgetId, views);
			return;
		}

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		WidgetConfigurationActivity.WidgetConf conf = new WidgetConfigurationActivity.WidgetConf(appWidgetId, context);

		views.setTextViewText(R.id.account_name, conf.getAccount());
		views.setTextViewText(R.id.folder_name, conf.getMailbox());

		views.setRemoteAdapter(R.id.widget_message_list, adapterIntent);
		// R.id.empty_list is shown in place of the list while the factory reports zero rows.
		views.setEmptyView(R.id.widget_message_list, R.id.empty_list);

		// Bind the click intent for the compose image on the widget
		final Intent composeIntent = new Intent(context, InboxAppWidgetProvider.class);
		composeIntent.setAction(InboxAppWidgetProvider.COMPOSE_ACTION);
		composeIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		// Intents that differ only in extras share one PendingIntent, so each widget's buttons
		// take the widget id as request code and keep their own account.
		views.setOnClickPendingIntent(R.id.compose_btn, PendingIntent.getBroadcast(context,
				    appWidgetId, composeIntent,
				    PendingIntent.FLAG_UPDATE_CURRENT));

		// Bind the click intent for the logo image on the widget to open mailbox list
		final Intent onClickIntent = new Intent(context, InboxAppWidgetProvider.class);
		onClickIntent.setAction(InboxAppWidgetProvider.OPEN_MAILBOX_ACTION);
		onClickIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		onClickIntent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
		views.setOnClickPendingIntent(R.id.logo_btn,
		                              PendingIntent.getBroadcast(context, appWidgetId, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		final Intent clickIntent = new Intent(context, InboxAppWidgetProvider.class);
		clickIntent.setAction(InboxAppWidgetProvider.CLICK_ACTION);
		clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// The data URI again carries the widget id. That keeps this template's PendingIntent
		// separate from other widgets' templates, even though all of them use request code 0.
		clickIntent.setData(Uri.parse(clickIntent.toUri(Intent.URI_INTENT_SCHEME)));
		clickIntent.putExtra(Prefs.ACTIVE_USER, conf.getAccount());
		clickIntent.putExtra(FolderListFragment.Companion.getSELECTED_FOLDER_NAME(), conf.getMailbox());
		//Create a PendingIntent Template to allow clicks from RemoteViewsFactory
		views.setPendingIntentTemplate(R.id.widget_message_list,
		                               PendingIntent.getBroadcast(context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
	public void onEnabled(Context context) {
	}

	/**
	 * Static, so it holds no reference to a provider instance. It refreshes only each widget's
	 * list, not the header or the buttons.
	 */
	public static class MailDataProviderObserver extends ContentObserver {
		private AppWidgetManager mAppWidgetManager;
		private ComponentName mComponentName;

		public MailDataProviderObserver(AppWidgetManager mgr, ComponentName cn, Handler h) {
			super(h);
			mAppWidgetManager = mgr;
			mComponentName = cn;
		}

		@Override
		public void onChange(boolean selfChange) {
			Timber.d( "Observed change in content provider, mComponentName: %s", mComponentName);
			// The data has changed, so notify the widget that the collection view needs to be updated.
			// In response, the factory's onDataSetChanged() will be called which will requery the
			// cursor for the new data.
			mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetManager.getAppWidgetIds(mComponentName), R.id.widget_message_list);

		}
	}
}
