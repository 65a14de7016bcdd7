package jp.drareza.android;

import android.app.Application;

import java.lang.reflect.Field;

import jp.drareza.example.ExampleActivity;
import jp.drareza.example.ExampleLauncher;
import jp.drareza.stub.DrarezaBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each test starts as a newly installed example app beside a new backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Application app;
    protected DrarezaBackend backend;

    @Before
    public void startApp() throws Exception {
        // Runs before the app is read, so no SDK instance from an earlier test is reused.
        newProcess();
        app = RuntimeEnvironment.getApplication();
        backend = ExampleLauncher.startBackend(app);
    }

    /** Robolectric keeps static fields across tests: forget the SDK instance, as a new process would. */
    protected static void newProcess() throws Exception {
        for (String name : new String[]{"instance", "startCount"}) {
            // These names must match DrarezaSDK's private fields; a renamed field fails every test
            // with NoSuchFieldException.
            Field field = DrarezaSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : 0);
        }
    }

    /** Starts ExampleActivity with Play services installed and waits for its registration. */
    protected ActivityController<ExampleActivity> startRegistered() throws Exception {
        ExampleLauncher.installPlayServices(app);
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleLauncher.waitFor(() -> !DrarezaSDK.getUser(app).getDeviceId().isEmpty());
        return activity;
    }

    @After
    public void stopBackend() {
        // The backend binds the fixed port 443, so it must be stopped before the next test's
        // backend can start.
        backend.stop();
    }
}
