/*
 * Wraps OpLogDataSource writes in RxJava 1 Observables, so each log insert runs when the
 * Observable is subscribed and every resubscription repeats it. deleteMessage splits envelopes by
 * folder and chains one delete write per folder.
 */
package lv.inbox.mailapp.dal.oplog;

import android.accounts.Account;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lv.inbox.mailapp.rest.model.EnvelopeKey;

import rx.Observable;
import rx.Subscriber;

public class RXOpLogDataSource {
    private final OpLogDataSource ds;

    public RXOpLogDataSource(OpLogDataSource ds){
        this.ds = ds;
    }

    public static interface Factory {
        RXOpLogDataSource create(Account acc);
    }

    /**
     * Reached only through deleteMessage, which supplies the per-folder uid arrays.
     */
    private Observable<Void> deleteMessagesByFolder(final String fromFolder, final long[] messageuid) {
        return Observable.create((Subscriber<? super Void> subscr) -> {
            try {
                ds.deleteMessagesByFolder(fromFolder, messageuid);
                subscr.onCompleted();
            } catch (Throwable e) {
                subscr.onError(e);
            } finally {
                subscr.onCompleted();
            }
        });
    }

    /**
     * On success, emits a single null item before completing.
     */
    public Observable<Void> purgeAll(String folder) {
        return Observable.create((Subscriber<? super Void> subscr) -> {
            try {
                ds.purgeAll(folder);
                subscr.onNext(null);
            } catch (Throwable obj) {
                subscr.onError(obj);
            }
            subscr.onCompleted();
        });
    }

    /**
     * Each folder's Observable is retried up to 3 times, with every retry re-running the insert,
     * and onErrorReturn turns a final error into a null item so one failing folder does not end
     * the merged stream. With maxConcurrent set to 1, merge subscribes to the next folder only
     * after the previous one completes.
     */
    public Observable<Void> deleteMessage(EnvelopeKey[] envelops) {
        List<Observable<Void>> onlist = new LinkedList<>();
        Map<String, List<Long>> folders = ds.getMessagesByFolder(envelops);
        for (String folder : folders.keySet()) {
            List<Long> tmplist = folders.get(folder);
            Long[] msgidsarray = new Long[tmplist.size()];
            msgidsarray = tmplist.toArray(msgidsarray);
            long[] messageuid = new long[msgidsarray.length];
            for (int c = 0; c < messageuid.length; c++) {
                messageuid[c] = msgidsarray[c];
            }
            onlist.add(deleteMessagesByFolder(folder, messageuid).retry(3).onErrorReturn((t)-> null));
        }
        // one folder at a time
        return Observable.merge(onlist, 1);
    }

    /**
     * Emits the same envelope array it was given once the flag rows are written.
     */
    public Observable<EnvelopeKey[]> flagMessage(EnvelopeKey[] envelops, int flag, boolean value) {
        return Observable.create((Subscriber<? super EnvelopeKey[]> subscr) -> {
            try {
                ds.flagMessage(envelops, flag, value);
                subscr.onNext(envelops);
            } catch (Throwable obj) {
                subscr.onError(obj);
            }
            subscr.onCompleted();
        });
    }


    /**
     * Emits no items on success, only completion.
     */
    public Observable<Void> moveMessage(final String fromFolder, final String toFolder, final long[] msguids) {
        return Observable.create((Subscriber<? super Void> subscr) -> {
            try {
                ds.moveMessage(fromFolder, toFolder, msguids);
            } catch (Throwable e) {
                subscr.onError(e);
            }
            subscr.onCompleted();
        });
    }
}
