package jp.drareza.android;

import static jp.drareza.example.ExampleLauncher.deliverMessage;
import static jp.drareza.example.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import jp.drareza.example.ExampleActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class PushTest extends AppTestCase {

    private List<Notification> notifications() {
        // Robolectric's NotificationManager shadow lists every notification posted so far.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The intent that a tap on the notification with this title starts. */
    private Intent tap(String title) {
        for (Notification notification : notifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                // Robolectric's PendingIntent shadow keeps the intent that the tap would start.
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + title);
    }

    @Test
    public void messageInForegroundReachesListenerAndRecordsOneOpen() throws Exception {
        ExampleActivity activity = startRegistered().get();

        deliverMessage(app, "push-1", "Hello", "World");
        waitFor(() -> !backend.opens.isEmpty());

        assertEquals("push-1: Hello / World", activity.received);
        assertTrue(notifications().isEmpty());
        assertEquals(List.of("push-1"), backend.opens);
    }

    @Test
    public void notificationTapsRecordEachOpenOnce() throws Exception {
        startRegistered().pause().stop();
        deliverMessage(app, "push-2", "Second", "message two");
        // Idling lets the broadcast be handled so that the notification is posted before tap looks
        // for it.
        idle();
        Intent second = tap("Second");
        assertEquals(ExampleActivity.class.getName(), second.getComponent().getClassName());

        // the app's process is gone: the tap starts it anew through onCreate
        newProcess();
        // The tap's intent becomes the launch intent of a fresh activity, the way a tap reaches
        // onCreate when no process is running.
        ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, second).setup();
        waitFor(() -> backend.opens.size() == 1);
        assertEquals("push-2", backend.opens.get(0));

        // a later message tapped while the activity is kept reaches onNewIntent, twice
        activity.pause().stop();
        deliverMessage(app, "push-3", "Third", "message three");
        idle();
        Intent third = tap("Third");
        activity.newIntent(third);
        // The same intent is delivered twice, yet the final list holds push-3 only once.
        activity.newIntent(third);
        // A plain intent that carries only the push id extra also counts as an open.
        activity.newIntent(new Intent(app, ExampleActivity.class).putExtra("x-pmb-push-id", "push-4"));
        // Waiting for at least three opens means that a duplicate fourth would still show up in
        // the list check below.
        waitFor(() -> backend.opens.size() >= 3);

        assertEquals(List.of("push-2", "push-3", "push-4"), backend.opens);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
