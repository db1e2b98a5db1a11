/*
 * Picks which folder-specific actions to add to a message's options menu, based on the folder the
 * message is in. On every menu preparation the factories build a fresh SpamFolderActions or
 * UnsubscribeAction for the same activity, account, folder and row id. That action then adds its
 * own items and click handlers. The MENU_ORDER constants set where those items sort in the menu.
 */
package lv.inbox.mailapp.activity.message.action;

import android.accounts.Account;
import android.app.Activity;
import android.view.Menu;

public class FolderActionDispatch implements MenuAction {

    private final Account account;
    private final String folderName;
    private final Activity activity;
    private final long rowId;

    /**
     * These order values are passed to Menu.add: 101 and 102 are used by the spam-folder items,
     * and 106 by the report-spam item.
     */
    public static final int MENU_ORDER_101 = 101;
    public static final int MENU_ORDER_102 = 102;
    public static final int MENU_ORDER_106 = 106;

    private final SpamFolderActions.Factory spamFolderActions;
    private final UnsubscribeAction.Factory unsubscribeAction;

    @Override
    public void onDestroy() {
    }

    public FolderActionDispatch(final UnsubscribeAction.Factory unsubscribeAction,
                                final SpamFolderActions.Factory spamFolderActions,
                                final Activity activity,
                                final Account account,
                                final String folderName,
                                final long rowId) {
        this.unsubscribeAction = unsubscribeAction;
        this.spamFolderActions = spamFolderActions;
        this.folderName = folderName;
        this.activity = activity;
        this.rowId = rowId;
        this.account = account;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Folder names compare case-insensitively, so "inbox/spam" also matches. Trash gets no
        // extra items, and every other folder gets the report-spam action.
        if (folderName.equalsIgnoreCase("INBOX/spam")) {
            spamFolderActions.create(activity, account, folderName, rowId).onPrepareOptionsMenu(menu);
        } else if (!folderName.equalsIgnoreCase("INBOX/spam") && !folderName.equalsIgnoreCase("INBOX/trash")) {
            unsubscribeAction.create(activity, account, folderName, rowId).onPrepareOptionsMenu(menu);
        }
    }

    public interface Factory {
        FolderActionDispatch create(Activity activity, Account account, String folderName, long rowId);
    }

}
