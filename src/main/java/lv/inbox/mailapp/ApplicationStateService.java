/*
 * Runs as a bound service. A client binds, gets the instance through LocalBinder, and calls
 * register and unregister in pairs around an activity's life.
 */
package lv.inbox.mailapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Counts registered activities so that callers can tell whether the app is active.
 */
public class ApplicationStateService extends Service {
    private final String TAG = getClass().getName();
    /**
     * Atomic, so calls from different threads do not lose counts. An unregister without a matching
     * register drives the count below zero, and isActive then reports inactive.
     */
    private AtomicInteger activeActvities = new AtomicInteger(0);
    private final IBinder mBinder = new LocalBinder();

    public void registerActivity() {
        activeActvities.incrementAndGet();
    }

    public void unRegisterActivity() {
        activeActvities.decrementAndGet();
    }

    public boolean isActive() {
        return activeActvities.get() > 0;
    }

    public class LocalBinder extends Binder {
        public ApplicationStateService getService() {
            return ApplicationStateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }
}
