package jp.drareza.android;

import android.content.Context;

import java.lang.reflect.Field;

import jp.drareza.example.ExampleLauncher;
import jp.drareza.stub.DrarezaBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts as a newly installed example app beside a new backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context app;
    protected DrarezaBackend backend;

    @Before
    public void startApp() throws Exception {
        newProcess();
        app = RuntimeEnvironment.getApplication();
        backend = ExampleLauncher.startBackend(app);
    }

    /** Robolectric keeps static fields across tests: forget the SDK instance, as a new process would. */
    protected static void newProcess() throws Exception {
        for (String name : new String[]{"instance", "startCount"}) {
            Field field = DrarezaSDK.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("instance") ? null : 0);
        }
    }

    @After
    public void stopBackend() {
        backend.stop();
    }
}
