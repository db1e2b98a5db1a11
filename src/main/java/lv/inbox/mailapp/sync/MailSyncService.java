/*
 * Hosts one MailSyncAdapter and hands the sync framework its binder.
 */
package lv.inbox.mailapp.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that the system sync framework binds to in order to run mail syncs for
 * eu.inbox.provider.
 */
public class MailSyncService extends Service {

    private MailSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, with automatic initialization and no parallel syncs.
        syncAdapter = new MailSyncAdapter(getApplicationContext(), true, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
