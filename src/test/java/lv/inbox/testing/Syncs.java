/*
 * Runs the app's sync work inside a Robolectric test. runRequested reads MailSyncWorker specs
 * straight from WorkManager's database, runs each one on a private single-thread executor and
 * marks it as succeeded. sync calls MailSyncAdapter.onPerformSync directly for a single request.
 * Both hand their work to onWorker, which keeps idling the main looper until the task ends so that
 * main-thread callbacks the work waits on can run. awaitSyncThreadsEnded is for callers that start
 * another sync right after one finished.
 */
package lv.inbox.testing;

import android.accounts.Account;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lv.inbox.mailapp.sync.MailSyncAdapter;
import lv.inbox.v2.sync.MailSyncWorker;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays WorkManager's part for the app's sync requests: it schedules them through the
 * JobScheduler, which runs no job under Robolectric. Each enqueued MailSyncWorker is run as
 * WorkManager would, on a worker thread (Room refuses the main thread), while the main looper is
 * idled (broadcasts, bound services).
 */
public final class Syncs {

    private Syncs() {
    }

    /**
     * Runs the sync requests the app has enqueued, waiting up to 10 s for the first and until
     * none has come for half a second; returns how many ran.
     */
    public static int runRequested(Context context) throws Exception {
        return runRequested(context, 10_000);
    }

    /** As above, waiting up to firstMillis for the first request (0: only those already enqueued). */
    public static int runRequested(Context context, long firstMillis) throws Exception {
        WorkDatabase db = WorkManagerImpl.getInstance(context).getWorkDatabase();
        // A new single-thread executor per call, so database reads and worker runs happen in
        // order; finally shuts it down even when a worker throws.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            int ran = 0;
            // Before anything has run, the deadline is firstMillis away. After each batch it moves
            // to 500 ms from then, so the loop ends after a quiet half second. For example,
            // firstMillis 0 still runs what the first poll finds, then waits 500 ms for more.
            long deadline = System.currentTimeMillis() + firstMillis;
            while (true) {
                // Polls every 20 ms, so requests that a sync just enqueued are picked up by a
                // later poll.
                List<WorkSpec> due = onWorker(worker, () -> enqueued(db));
                if (due.isEmpty()) {
                    if (System.currentTimeMillis() >= deadline) {
                        return ran;
                    }
                    Thread.sleep(20);
                    continue;
                }
                for (WorkSpec spec : due) {
                    onWorker(worker, () -> {
                        // Marked RUNNING before doWork and SUCCEEDED after it, whatever doWork
                        // returns. Each spec thus leaves ENQUEUED and is never run twice.
                        db.workSpecDao().setState(WorkInfo.State.RUNNING, spec.id);
                        // Built from the spec's id and input, with no tags, attempt count 0 and
                        // this executor as the background executor; the rest is null.
                        WorkerParameters params = new WorkerParameters(UUID.fromString(spec.id), spec.input,
                                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, worker, null, null, null, null);
                        new MailSyncWorker(context, params).doWork();
                        return db.workSpecDao().setState(WorkInfo.State.SUCCEEDED, spec.id);
                    });
                    ran++;
                }
                deadline = System.currentTimeMillis() + 500;
            }
        } finally {
            worker.shutdown();
        }
    }

    /** MailSyncWorker.doWork's call, with the request's SYNC_KEY and FOLDER_KEY (folder may be null). */
    public static SyncResult sync(Context context, Account account, int syncKey, String folder) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("SYNC_KEY", syncKey);
        // A null folder is stored as a key with a null value.
        extras.putString("FOLDER_KEY", folder);
        SyncResult result = new SyncResult();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            onWorker(worker, () -> {
                // The provider client is acquired on the worker thread and closed when the sync
                // returns or throws.
                try (ContentProviderClient client = context.getContentResolver().acquireContentProviderClient("eu.inbox.provider")) {
                    new MailSyncAdapter(context, true, false).onPerformSync(account, extras, "eu.inbox.provider", client, result);
                }
                return null;
            });
        } finally {
            worker.shutdown();
        }
        // Filled in by the adapter; callers check hasError on it.
        return result;
    }

    private static List<WorkSpec> enqueued(WorkDatabase db) {
        List<WorkSpec> result = new ArrayList<>();
        // Loads each spec by id on the calling thread, which onWorker keeps off the main thread.
        for (String id : db.workSpecDao().getAllWorkSpecIds()) {
            WorkSpec spec = db.workSpecDao().getWorkSpec(id);
            // Keeps only enqueued MailSyncWorker specs; other workers and running or finished
            // specs are left alone.
            if (spec.state == WorkInfo.State.ENQUEUED && spec.workerClassName.equals(MailSyncWorker.class.getName())) {
                result.add(spec);
            }
        }
        return result;
    }

    private static <T> T onWorker(ExecutorService worker, Callable<T> task) throws Exception {
        Future<T> future = worker.submit(task);
        // The test thread owns the main looper, so it idles that looper while waiting; a task that
        // waits on main-thread work would otherwise never finish.
        while (!future.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One more idle runs what the task posted just before it finished.
        shadowOf(Looper.getMainLooper()).idle();
        // Rethrows a failure of the task wrapped in an ExecutionException.
        return future.get();
    }

    /**
     * AbstractThreadedSyncAdapter reports onFinished before its sync thread lets go of the account;
     * SyncManager starts the next sync only after that, or the adapter answers "already in progress".
     */
    public static void awaitSyncThreadsEnded() throws InterruptedException {
        // Gives up quietly after 10 s, without telling the caller whether threads were still
        // running.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline
                && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith("SyncAdapterThread-"))) {
            Thread.sleep(5);
        }
    }
}
