/*
 * Widget list service: each bind creates a MessageListRemoteViewsFactory from the application
 * context and the binding intent.
 */
package lv.inbox.mailapp.activity.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Serves the rows of the widget's message list; PostJBWidgetProvider points the list at this
 * service.
 */
public class InboxAppWidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new MessageListRemoteViewsFactory(getApplicationContext(), intent);
    }
}
