/*
 * Before each test it turns on content-provider installation in the sandbox's test environment,
 * then nulls static singleton fields of AndroidX startup, WorkManager, the app database and the
 * calendar sync service, and only then hands over to Robolectric's own setup.
 */
package lv.inbox.testing;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Robolectric as the app's host, with the one part of the device it leaves out by default: the
 * content providers of the manifest are installed before Application.onCreate, as the system does
 * (Firebase's and WorkManager's initialisers, the app's own providers). Each test is a fresh start of
 * the app's process: the process-wide singletons of the app and of WorkManager don't carry over.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        // Called by reflection, so if the environment lacks setInstallContentProviders(boolean)
        // the test fails with NoSuchMethodException before it starts.
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        // The sandbox's class loader holds the class copies the test runs against; clearing them
        // before super.beforeTest means the Application built there starts with those fields null.
        ClassLoader loader = sandbox.getRobolectricClassLoader();
        clearStatic(loader, "androidx.startup.AppInitializer", "sInstance");
        clearStatic(loader, "androidx.work.impl.WorkManagerImpl", "sDefaultInstance", "sDelegatedInstance");
        clearStatic(loader, "lv.inbox.v2.MailAppDatabase", "INSTANCE");
        clearStatic(loader, "lv.inbox.mailapp.sync.calendar.syncadapter.CalendarSyncService", "calendarSyncAdapter");
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    private static void clearStatic(ClassLoader loader, String className, String... fields) throws Exception {
        Class<?> type = Class.forName(className, true, loader);
        for (String name : fields) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // A static field takes a null owner; a renamed field fails here with
            // NoSuchFieldException.
            field.set(null, null);
        }
    }
}
