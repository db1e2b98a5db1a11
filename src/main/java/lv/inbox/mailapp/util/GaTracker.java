package lv.inbox.mailapp.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.LinkedBlockingQueue;

public class GaTracker {

    public static final String TAG = "EZTracker";

    private String gaAccountId;

    /**
     * Becomes true only once a non-null account id is seen. Until then, queued tasks are dropped.
     */
    private boolean gaEnabled = false;
    private int gaSampleRate = 100;
    private int dispatchPeriod = 30;

    private boolean gaAnonymizeIp = false;

    private Tracker tracker;
    private TrackerThread trackerThread;

    private final Activity activity;

    private int activitiesActive = 0;

    public interface Factory {
        GaTracker create(Activity activity, String gaAccountId);
    }

    public GaTracker(Activity activity,
              String gaAccountId) {
        this.activity = activity;
        this.gaAccountId = gaAccountId;
    }

    private final LinkedBlockingQueue<Runnable> trackerQueue =
            new LinkedBlockingQueue<>();
    private Object lock = new Object();

    /**
     * initializeTracker runs only while tracker is null, so the tracker is set up once.
     */
    private Tracker getTracker() {
        if (tracker == null) {
            initializeTracker();

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
            tracker = analytics.newTracker(gaAccountId);
        }
        return tracker;
    }

    private void initializeTracker() {


        if (gaAccountId != null) {
            gaEnabled = true;
        }

        queueToTrackerThreadIfEnabled(new Runnable() {
            public void run() {
                getTracker().setSampleRate(gaSampleRate);
                getTracker().setAnonymizeIp(gaAnonymizeIp);
            }
        });


    }

    public void trackActivityStart() {

        activitiesActive++;

        // Assigns tracker before the task below reads the field directly on the tracker thread.
        getTracker();

        // The thread is started here on the first start and on every start after a stop.
        synchronized (lock) {
            if (gaEnabled && trackerThread == null) {
                trackerThread = new TrackerThread();
                trackerThread.start();
            }
        }

        queueToTrackerThreadIfEnabled(new Runnable() {
            public void run() {
                tracker.setScreenName(getActivityName());
                getTracker().send(new HitBuilders.AppViewBuilder().build());
            }
        });
    }

    public void trackActivityStop() {

        activitiesActive--;

        queueToTrackerThreadIfEnabled(new Runnable() {
            public void run() {
                // The thread leaves its loop only after running this task with an empty queue;
                // a later start runs a new thread.
                synchronized (lock) {
                    if (trackerQueue.isEmpty()) {
                        trackerThread = null;
                    }
                }
            }
        });
    }

    private String getActivityName() {
        PackageManager pm = activity.getPackageManager();
        try {
            ActivityInfo info = pm.getActivityInfo(
                    activity.getComponentName(),
                    0
            );
            return info.name;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            return "Unknown";
        }
    }

    private void queueToTrackerThreadIfEnabled(Runnable runnable) {
        if (gaEnabled) {
            synchronized(lock) {
                trackerQueue.add(runnable);
            }
        }
    }

    /**
     * Thread that sends Google Analytics tracking requests.
     */
    public class TrackerThread extends Thread {

        public TrackerThread() {
            super("TrackerThread");
        }

        @Override
        public void run() {
            // Runs queued tracking tasks until trackActivityStop's task lets go of this thread
            while (trackerThread == this) {
                try {
                    // Blocks until a task arrives, so the loop condition is checked only between tasks.
                    Runnable r = trackerQueue.take();
                    r.run();
                } catch (InterruptedException e) {
                    // An interrupt alone does not end the loop.
                    Log.i(TAG, e.toString());
                }
            }
        }
    }

}
