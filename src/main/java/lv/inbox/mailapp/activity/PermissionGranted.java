/*
 * Single-method callback interface, so a lambda can stand in for it.
 */
package lv.inbox.mailapp.activity;

/**
 * Called back by InboxFragment.askPermissionOn once the runtime permission is held. The request
 * code tells the implementer which action asked for it.
 */
public interface PermissionGranted {
    void onPermissionGranted(int requestCode);
}
