package lv.inbox.mailapp.dal;

import android.net.Uri;

import lv.inbox.mailapp.util.AppConf;

public class InboxContentUriResolver {

    public static Uri getEnvelopeListUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/envelope");
    }

    /**
     * These are sub-paths of /envelope, and the provider must match each one separately.
     */
    public static Uri getEnvelopeSaveMsgUidsUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/envelope/msguids");
    }

    public static Uri getEnvelopesUpdateUri(AppConf appConf) {
    	return Uri.parse("content://" + appConf.getContentAuthority() + "/envelope/envelopes_update");
    }

    public static Uri getOpLogUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/oplog");
    }

    public static Uri getOutboxUri(AppConf appConf) {
        return Uri.parse("content://" + appConf.getContentAuthority() + "/outbox");
    }
}
