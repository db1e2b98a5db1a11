/*
 * Routes widget work to one of two delegate providers chosen by AndroidUtils.isPreHoneyComb().
 * PreJBWidgetProvider builds a fixed set of rows, and PostJBWidgetProvider binds a list fed by a
 * service. Both delegates put the three action strings on the button intents they broadcast back
 * to this class, so onReceive hands each click to the same delegate that built it.
 */
package lv.inbox.mailapp.activity.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import lv.inbox.mailapp.util.AndroidUtils;

/**
 * Implementation of App Widget functionality.
 */
public class InboxAppWidgetProvider extends AppWidgetProvider {

    public static final String OPEN_MAILBOX_ACTION = "open_mailbox_action";
    public static final String COMPOSE_ACTION = "compose_action";
    public static final String CLICK_ACTION = "click_action";
    /**
     * Both delegates are created with each instance, but only one is used. State that must outlive
     * an instance lives in the delegates' static fields.
     */
    private PostJBWidgetProvider postJBWidgetProvider = new PostJBWidgetProvider();
    private PreJBWidgetProvider preJBWidgetProvider = new PreJBWidgetProvider();

    public InboxAppWidgetProvider(){
    }
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        if (AndroidUtils.isPreHoneyComb()){
            preJBWidgetProvider.onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            postJBWidgetProvider.onUpdate(context, appWidgetManager, appWidgetIds);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }



    /**
     * Nothing happens when the first widget is placed. Observer registration is done lazily in the
     * delegates' onUpdate.
     */
    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AndroidUtils.isPreHoneyComb()){
            preJBWidgetProvider.onReceive(context, intent);
        } else {
            postJBWidgetProvider.onReceive(context, intent);
        }
        // The base class dispatches the system widget broadcasts, so an update broadcast reaches
        // onUpdate above and is delegated again from there.
        super.onReceive(context, intent);
    }
    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {


        if (AndroidUtils.isPreHoneyComb()){
            PreJBWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
        } else {
            PostJBWidgetProvider.updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
