/*
 * Adds items to an options menu; onDestroy releases pending work.
 */
package lv.inbox.mailapp.activity.message.action;

import android.view.Menu;

public interface MenuAction {
    void onPrepareOptionsMenu(Menu menu);

    void onDestroy();
}
