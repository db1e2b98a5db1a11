/*
 * Wraps a ContentObserver as an Observable of URIs. Each subscription builds its own observer,
 * which passes every change to the emitter. Changes are buffered for a slow subscriber, and the
 * stream never completes or errors on its own.
 */
package lv.inbox.rx;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import rx.Emitter;
import rx.Observable;

/**
 * Emits the changed URI on every change at or under the given URI. The observer is registered on
 * subscribe, runs its callbacks on the handler's thread, and is unregistered on unsubscribe.
 */
public class RxContentObserver {

    public static Observable<Uri> fromContentUri(Context context, Uri uri, Handler handler) {
        return Observable.create(emitter -> {
            ContentResolver resolver = context.getContentResolver();
            ContentObserver observer = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    // The one-argument callback is routed into the two-argument one, so both paths
                    // emit.
                    onChange(selfChange, null);
                }

                @Override
                public void onChange(boolean selfChange, Uri changed) {
                    // A change reported without a URI falls back to the observed URI, so
                    // subscribers never receive null.
                    emitter.onNext(changed != null ? changed : uri);
                }
            };
            // true sets notifyForDescendants, so a change to any child URI also fires this
            // observer.
            resolver.registerContentObserver(uri, true, observer);
            emitter.setCancellation(() -> resolver.unregisterContentObserver(observer));
        }, Emitter.BackpressureMode.BUFFER);
    }
}
