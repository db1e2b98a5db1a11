/*
 * Wraps broadcast receivers as cold Observables of Intent. Each subscription makes its own
 * Receiver, registers it with the context or with LocalBroadcastManager, and passes every received
 * intent to the emitter. Cancelling unregisters that receiver. BUFFER keeps every intent that a
 * slow subscriber has not yet taken, and neither stream completes or errors on its own.
 */
package lv.inbox.rx;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import rx.Emitter;
import rx.Observable;

/**
 * Broadcasts as an Observable: the receiver is registered on subscribe and unregistered on
 * unsubscribe.
 */
public class RxBroadcast {

    public static Observable<Intent> fromBroadcast(Context context, IntentFilter filter) {
        return Observable.create(emitter -> {
            BroadcastReceiver receiver = new Receiver(emitter);
            // From Android 13 a receiver for app broadcasts must say whether other apps may reach
            // it (Android 14 throws otherwise). These broadcasts come from this app only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            // Runs on unsubscribe, so each receiver is unregistered with the same context that
            // registered it.
            emitter.setCancellation(() -> context.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }

    public static Observable<Intent> fromLocalBroadcast(Context context, IntentFilter filter) {
        return Observable.create(emitter -> {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
            BroadcastReceiver receiver = new Receiver(emitter);
            // Local broadcasts stay inside this process, so no export flag is passed here.
            manager.registerReceiver(receiver, filter);
            emitter.setCancellation(() -> manager.unregisterReceiver(receiver));
        }, Emitter.BackpressureMode.BUFFER);
    }

    private static class Receiver extends BroadcastReceiver {
        private final Emitter<Intent> emitter;

        Receiver(Emitter<Intent> emitter) {
            this.emitter = emitter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both kinds of registration here call onReceive on the main thread, so subscribers
            // get intents there unless they move them to another thread.
            emitter.onNext(intent);
        }
    }
}
