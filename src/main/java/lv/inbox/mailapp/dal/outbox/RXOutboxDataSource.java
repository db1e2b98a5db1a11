/*
 * Wraps OutboxDataSource calls in RxJava Observables that run the lookup on subscription, emit one
 * value and complete.
 */
package lv.inbox.mailapp.dal.outbox;

import android.accounts.Account;
import android.database.Cursor;

import rx.Observable;

public class RXOutboxDataSource {
    private final OutboxDataSource ds;

    public interface Factory {
        RXOutboxDataSource create(String accountName);
    }

    public RXOutboxDataSource(OutboxDataSource ds) {
        this.ds = ds;
    }

    public Observable<Cursor> getCursorAll() {
        // Each subscription runs a fresh query on the subscribing thread, and the subscriber must
        // close the emitted cursor.
        return Observable.create(subscriber -> {
            subscriber.onNext(ds.getCursorAll());
            subscriber.onCompleted();
        });
    }

    public Observable<Cursor> getCursorAllBy(Account account) {
        return Observable.create(subscriber -> {
            subscriber.onNext(ds.getCursorBy(account));
            subscriber.onCompleted();
        });
    }

    public Observable<OutboxItem> findById(long id) {
        return Observable.create(subscriber -> {
            // An exception from the lookup reaches the subscriber through onError.
            try {
                subscriber.onNext(ds.findById(id));
            } catch (Exception e) {
                subscriber.onError(e);
            }
            subscriber.onCompleted();
        });
    }
}
