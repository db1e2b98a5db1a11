/*
 * Builds a live query. Every change from RxContentObserver, plus one URI emitted at the start,
 * triggers factory.call, and the Cursor it returns is emitted. The changed URI does not reach the
 * factory, so every emission is a full new query.
 */
package lv.inbox.rx;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import rx.Observable;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Emits a cursor from the factory on subscribe, and a new one after every change at or under the
 * URI. Closing the cursors is left to the subscriber (an adapter's changeCursor).
 */
public class RxObservableCursor {

    /**
     * Each subscription registers its own observer and runs its own queries; a cursor emitted
     * earlier stays open until the subscriber closes it.
     */
    public static Observable<Cursor> fromCursorFactory(Context context, Uri uri, Handler handler, Func0<Cursor> factory) {
        return RxContentObserver.fromContentUri(context, uri, handler)
                // Changes arrive on the handler's thread (often the main one); the queries run on
                // io. Changes that pile up while a query runs collapse into one new query.
                .onBackpressureLatest()
                .observeOn(Schedulers.io(), 1)
                // merged, not started with: the observer is registered before the first query, so a
                // change right after that query is not lost
                .mergeWith(Observable.just(uri))
                .map(changed -> factory.call());
    }
}
