/*
 * Runs the example app under Robolectric (mvn -q test -Dtest=ExampleLauncher), doing the host's
 * part and no more: it starts the backend stand-in, marks Play services installed on the device,
 * starts ExampleActivity, hands it one GCM message as the push service would, and prints what the
 * SDK, the app's listener and the backend stand-in then hold.
 */
package jp.drareza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import jp.drareza.android.DrarezaSDK;
import jp.drareza.android.api.user.UserAttributes;
import jp.drareza.stub.DrarezaBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DrarezaBackend backend = startBackend(app);
        try {
            installPlayServices(app);
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            UserAttributes user = DrarezaSDK.getUser(app);
            waitFor(() -> !user.getDeviceId().isEmpty());
            System.out.println("userId: " + user.getUserId());
            System.out.println("deviceId: " + user.getDeviceId());
            System.out.println("registration id: " + user.getRegistrationId());
            System.out.println("backend user: " + backend.users.get(user.getUserId()));
            System.out.println("backend device: " + backend.devices.get(user.getDeviceId()));

            deliverMessage(app, "push-1", "Hello", "A message from Drareza");
            waitFor(() -> !backend.opens.isEmpty());
            System.out.println("listener received: " + activity.received);
            System.out.println("backend opens: " + backend.opens);
        } finally {
            backend.stop();
        }
    }

    /** Starts the backend stand-in with the app's keys. */
    public static DrarezaBackend startBackend(Context app) throws Exception {
        DrarezaBackend backend = new DrarezaBackend(string(app, "drareza_api_key"), string(app, "drareza_secret_key"));
        backend.start();
        return backend;
    }

    public static String string(Context app, String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", app.getPackageName()));
    }

    public static void installPlayServices(Context app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    /** Hands a GCM message to the app, as the push service does. */
    public static void deliverMessage(Context app, String pushId, String title, String message) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("x-pmb-push-id", pushId).putExtra("title", title).putExtra("message", message));
    }

    /** Runs the main looper until done holds, for 15 seconds at the most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
