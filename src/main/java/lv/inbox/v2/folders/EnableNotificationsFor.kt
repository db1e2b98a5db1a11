/*
 * Switches notifications for one folder through the notification service, identifying the device
 * by AndroidUtils.getId on the activity and returning the service's Response.
 */
package lv.inbox.v2.folders

import android.app.Activity
import lv.inbox.mailapp.util.AndroidUtils
import lv.inbox.v2.rest.NotificationService
import lv.inbox.v2.rest.UserAuthentication
import retrofit2.Response

suspend fun enableNotificationsFor(
    enabled: Boolean,
    activity: Activity,
    folderName: String,
    svc: NotificationService,
    userAuthentication: UserAuthentication
) : Response<Unit> {
    // Turning notifications off adds the folder to the blacklist; turning them on removes it from
    // the blacklist.
    if (!enabled) {
        val call1 = svc.addToNotificationBlacklist(
            AndroidUtils.getId(activity),
            NotificationService.Companion.BlacklistRequest(folderName)
        )
        return call1
    } else {
        val call = svc.blacklistUnlistFolder(
            AndroidUtils.getId(activity),
            folderName
        )
        return call
    }
}
