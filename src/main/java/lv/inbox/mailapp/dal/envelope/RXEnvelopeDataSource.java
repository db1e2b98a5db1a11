/*
 * Wraps blocking EnvelopeDataSource calls in RxJava 1 Observables so callers can compose them.
 * Each Observable.create call defers the database work until subscription and runs it on the
 * subscribing thread. It then emits the result (getEnvelopeByRowId may emit nothing) and
 * completes, and any thrown Throwable goes to onError. These Observables are cold, so every
 * subscription repeats the call; deleteByRowids relies on this when it retries failed deletes.
 * deleteByRowids and hasEmptyMessages are built from other methods here rather than calling the
 * data source directly.
 */
package lv.inbox.mailapp.dal.envelope;

import android.database.Cursor;

import androidx.annotation.Nullable;

import java.util.LinkedList;
import java.util.List;

import lv.inbox.mailapp.rest.model.Envelope;
import lv.inbox.mailapp.rest.model.EnvelopeKey;

import rx.Observable;

public class RXEnvelopeDataSource {
    /**
     * All database work of every Observable built here goes through this object.
     */
    private final EnvelopeDataSource ds;

    /**
     * Hook for creating an instance from a folder name. The constructor keeps no folder, so each
     * method takes its folder as an argument.
     */
    public interface Factory {
        RXEnvelopeDataSource create(String folder);
    }

    public RXEnvelopeDataSource(EnvelopeDataSource ds) {
        this.ds = ds;
    }

    /**
     * Nothing touches the database until subscription, and a second subscription runs the delete
     * again.
     */
    public Observable<Integer> deleteMessageByFolder(String folder) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.deleteMessageByFolder(folder);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<long[]> getAllMaguidsInFolder(String folder) {
        return Observable.create(subscriber -> {
            try {
                long[] rez = ds.getAllMaguidsInFolder(folder);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Emits the EnvelopeKey array from the data source's unread-keys query, whereas
     * getUnreadMaguidsInFolder emits bare uids.
     */
    public Observable<EnvelopeKey[]> getAllUnreadMaguidsInFolder(String folder) {
        return Observable.create(subscriber -> {
            try {
                EnvelopeKey[] rez = ds.getAllUnreadEnvelopeKeysKeysInFolder(folder);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<long[]> getUnreadMaguidsInFolder(String folder) {
        return Observable.create(subscriber -> {
            try {
                long[] rez = ds.getUnreadMaguidsInFolder(folder);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<EnvelopeKey[]> getEnvelopeKeysByRowIds(long[] rowIds) {
        return Observable.create(subscriber -> {
            try {
                EnvelopeKey[] rez = ds.getEnvelopeKeysByRowIds(rowIds);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<Envelope[]> getEnvelopesByRowIds(long[] rowIds) {
        return Observable.create(subscriber -> {
            try {
                Envelope[] rez = ds.getEnvelopesByRowIds(rowIds);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * On failure this wrapper calls onCompleted inside finally and returns, so onCompleted still
     * runs if onError itself throws. The onCompleted after the try block is reached only on
     * success.
     */
    public Observable<Integer> deleteRowById(long id) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.deleteRowById(id);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                try {
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
                return;
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Merges the single deletes with a concurrency of 1, so they run one after another. It emits
     * how many deletes emitted a result, not how many rows were removed: for ids {5, 9, 12} each
     * delete emits one count, so the result is 3 even if some rows were already gone. An empty
     * array emits 0.
     */
    public Observable<Integer> deleteByRowids(long[] rowIds) {
        List<Observable<Integer>> observableList = new LinkedList<>();
        for (long rowId : rowIds) {
            // retry(3) resubscribes a failed delete up to three more times. If it still fails, the
            // error ends the merged stream, toList emits nothing and notifyChange is not called.
            observableList.add(deleteRowById(rowId).retry(3));
        }
        // Each subscriber to the returned Observable runs the deletes and calls notifyChange once
        // when the count is above zero.
        Observable<Integer> merge =  Observable.merge(observableList, 1)
                .toList()
                .map(List::size)
                .doOnNext(num->{
                    if (num > 0) {
                        ds.notifyChange();
                    }
                });

        return merge;
    }

    /**
     * Passes the flag bits and row ids straight to the data source, which decides how the bits are
     * combined.
     */
    public Observable<Integer> addFlag(long[] rowIds, int flags) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.addFlag(rowIds, flags);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<Integer> setEnvelopeState(long[] rowIds, int state) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.setEnvelopeState(rowIds, state);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * This overload is keyed by a message uid instead of row ids; Java chooses it whenever a
     * single long is passed, so a row id given here is treated as a msguid.
     */
    public Observable<Integer> setEnvelopeState(long msguid, int state) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.setEnvelopeState(msguid, state);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Any state code can be passed here; it goes to the data source unchanged.
     */
    public Observable<long[]> idsForState(String folderName, int emptyEnvState) {
        return Observable.create(subscriber -> {
            try {
                long[] rez = ds.idsForState(folderName, emptyEnvState);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }


    public Observable<Integer> removeFlag(long[] rowIds, int flags) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.removeFlag(rowIds, flags);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<long[]> getMsgUidsByRowIds(long[] rowIds) {

        return Observable.create(subscriber -> {
            try {
                long[] rez = ds.getMsgUidsByRowIds(rowIds);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    public Observable<Integer> deleteByMsgUids(String folderName, long[] msgUids) {
        return Observable.create(subscriber -> {
            try {
                int rez = ds.deleteByMsgUids(folderName, msgUids);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }


    /**
     * max caps how many uids are requested; hasEmptyMessages passes 1.
     */
    public Observable<long[]> getEmptyMsgUids(String srcFolder, int max) {
        return Observable.create(subscriber -> {
            try {
                long[] rez = ds.getEmptyMsgUids(srcFolder, max);
                subscriber.onNext(rez);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * Requests at most one uid and maps the array length to a boolean, so the result is true when
     * the data source returns at least one.
     */
    public Observable<Boolean> hasEmptyMessages(String folderName) {
        return getEmptyMsgUids(folderName, 1).map(ids->ids.length>0);
    }

    /**
     * A null envelope is not an error: the Observable completes without emitting, so subscribers
     * must handle an empty stream. The argument is used as a row id.
     */
    public Observable<Envelope> getEnvelopeByRowId(long msguid) {
        return Observable.create(subscriber -> {
            Envelope envelope = null;
            try {
                envelope = ds.getEnvelopeByRowId(msguid);
                if (envelope != null) {
                    subscriber.onNext(envelope);
                }
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }


    /**
     * The emitted cursor is open and nothing here closes it, so the subscriber owns it and must
     * close it. A null cursor from the data source is emitted as is.
     */
    public Observable<Cursor> getSingleEnvelopeCursor(long msguid) {
        return Observable.create(subscriber -> {
            Cursor cursor = null;
            try {
                cursor = ds.getSingleEnvelopeCursor(msguid);
                subscriber.onNext(cursor);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * As with getSingleEnvelopeCursor, the subscriber must close the emitted cursor.
     */
    public Observable<Cursor> getCursorForRowIds(long[] rowIds, int addFlags) {
        return Observable.create(subscriber -> {
            Cursor cursor = null;
            try {
                cursor = ds.getCursorForRowIds(rowIds, addFlags);
                subscriber.onNext(cursor);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }

    /**
     * query may be null and is passed through unchanged; the subscriber must close the emitted
     * cursor.
     */
    public Observable<Cursor> getCursorForEnvelopesByFolderFlagAndQuery(String folderName, int flags, @Nullable String query) {
        return Observable.create(subscriber -> {
            Cursor cursor = null;
            try {
                cursor = ds.getCursorForEnvelopesByFolderFlagAndQuery(folderName, flags, query);
                subscriber.onNext(cursor);
            } catch (Throwable t) {
                subscriber.onError(t);
            }

            subscriber.onCompleted();
        });
    }
}
