package jp.drareza.android;

import static jp.drareza.example.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Map;

import jp.drareza.android.api.user.UserAttributes;
import jp.drareza.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class UserJobsTest extends AppTestCase {

    private String deviceToken(String deviceId) {
        JSONObject device = backend.devices.get(deviceId);
        return device == null ? null : device.optString("deviceToken");
    }

    /** Rows of the SDK's offline queue that match where. */
    private long queued(String where) {
        // The SDK's queue database is opened read-only on each call, so every count sees the rows
        // committed so far; in these tests a waiting row has status 0, and a row that was sent has
        // status 2, whatever the answer.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("offlineQueue.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            // A null where clause counts every row.
            return DatabaseUtils.queryNumEntries(db, "tbl_queue", where);
        } finally {
            db.close();
        }
    }

    @Test
    public void attributesReachTheBackendOnceAUserExists() throws Exception {
        UserAttributes user = DrarezaSDK.getUser(app);
        // These updates come before any user exists, and the final checks show that none of them
        // reach the backend's record.
        user.updateAttribute("early", 1);
        user.updateAttributes(Map.of("early", 2));
        user.updateAttributes(new JSONObject().put("early", 3));

        // registerPush on an app without a user creates the user first.
        DrarezaSDK.registerPush(app, "token-1");
        waitFor(() -> !user.getUserId().isEmpty());
        user.updateAttribute("rank", "gold");
        user.updateAttributes(Map.of("age", 30));
        user.updateAttributes(new JSONObject().put("plan", "pro"));
        // plan is sent last, so once it is held the earlier updates have been served too.
        waitFor(() -> backend.users.get(user.getUserId()).has("plan"));

        JSONObject held = backend.users.get(user.getUserId());
        assertEquals("gold", held.getString("rank"));
        assertEquals(30, held.getInt("age"));
        // country is not set by this test, so it comes from what the SDK sends when it creates the
        // user.
        assertEquals("US", held.getString("country"));
        assertFalse(held.has("early"));
    }

    @Test
    public void deviceTokenUpdatesOrRecreatesTheDevice() throws Exception {
        UserAttributes user = DrarezaSDK.getUser(app);
        DrarezaSDK.registerPush(app, "token-1");
        waitFor(() -> !user.getDeviceId().isEmpty());
        String userId = user.getUserId();
        String deviceId = user.getDeviceId();

        // a new token updates the device
        DrarezaSDK.registerPush(app, "token-2");
        // The new token goes into the same device id, and the device keeps its user.
        waitFor(() -> "token-2".equals(deviceToken(deviceId)));
        assertEquals(userId, backend.devices.get(deviceId).getString("userId"));

        // the same token with the same app properties sends nothing
        int served = backend.requests.size();
        DrarezaSDK.registerPush(app, "token-2");
        // A fixed sleep stands in for a wait, because the point is that no request arrives.
        Thread.sleep(500);
        assertEquals(served, backend.requests.size());

        // a device the backend lost is created for the user
        backend.devices.clear();
        DrarezaSDK.registerPush(app, "token-3");
        // The update for the lost device gets a 404, after which the SDK creates a new device
        // under the same user.
        waitFor(() -> !user.getDeviceId().equals(deviceId));
        assertEquals("token-3", deviceToken(user.getDeviceId()));
        assertEquals(userId, user.getUserId());

        // a user the backend lost is created with the device
        backend.users.clear();
        backend.devices.clear();
        DrarezaSDK.registerPush(app, "token-4");
        waitFor(() -> !user.getUserId().equals(userId));
        assertTrue(backend.users.containsKey(user.getUserId()));
        assertEquals("token-4", deviceToken(user.getDeviceId()));
        assertEquals(user.getUserId(), backend.devices.get(user.getDeviceId()).getString("userId"));
    }

    @Test
    public void offlineRequestsAreQueuedUntilTheNextStartAndCleanedOnStop() throws Exception {
        ActivityController<ExampleActivity> activity = startRegistered();
        UserAttributes user = DrarezaSDK.getUser(app);
        String deviceId = user.getDeviceId();
        activity.pause().stop();
        // After stop, no receiver for the SDK's message action is registered; after restart, one
        // is registered again.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("jp.drareza.android.push.RECEIVE_MESSAGE")).isEmpty());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the SDK queues requests instead of sending them: one attribute
        // update and one device update give two waiting rows.
        shadowOf(cm).setActiveNetworkInfo(null);
        int served = backend.requests.size();
        user.updateAttribute("offline", true);
        DrarezaSDK.registerPush(app, "token-offline");
        assertEquals(2, queued("status=0"));

        shadowOf(cm).setActiveNetworkInfo(online);
        activity.restart();
        waitFor(() -> queued("status=2") == 2);
        assertEquals(served + 2, backend.requests.size());
        assertTrue(backend.users.get(user.getUserId()).getBoolean("offline"));
        assertEquals("token-offline", deviceToken(deviceId));
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent("jp.drareza.android.push.RECEIVE_MESSAGE")).isEmpty());

        activity.pause().stop();
        // Stopping the activity deletes the rows that were already sent.
        waitFor(() -> queued(null) == 0);
    }

    @Test
    public void aServerErrorLeavesTheClientFreeForTheRestOfTheQueue() throws Exception {
        UserAttributes user = DrarezaSDK.getUser(app);
        DrarezaSDK.registerPush(app, "token-1");
        waitFor(() -> !user.getDeviceId().isEmpty());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        user.updateAttribute("a", 1);
        user.updateAttribute("b", 2);

        // Every request is now answered 503. The two queued rows and the one made online all reach
        // status 2, each sent once, so one failed answer does not hold back the rest of the queue.
        backend.unavailable = true;
        int served = backend.requests.size();
        shadowOf(cm).setActiveNetworkInfo(online);
        user.updateAttribute("c", 3);
        waitFor(() -> queued("status=2") == 3);
        assertEquals(served + 3, backend.requests.size());
    }

    @Test
    public void clearStorageForgetsTheIdsAndALaterStartRegistersAgain() throws Exception {
        ActivityController<ExampleActivity> activity = startRegistered();
        UserAttributes user = DrarezaSDK.getUser(app);
        String userId = user.getUserId();

        DrarezaSDK.clearStorage(app);
        // clearStorage empties the ids in the same UserAttributes object the test already holds.
        assertEquals("", user.getUserId());
        assertEquals("", user.getDeviceId());
        assertEquals("", user.getRegistrationId());
        assertTrue(user.isNeedRegister());

        activity.pause().stop().restart();
        // Two restart cycles, yet exactly two users exist afterwards, so registering again creates
        // a single new user rather than one per start.
        activity.pause().stop().restart();
        waitFor(() -> !user.getDeviceId().isEmpty());
        assertNotEquals(userId, user.getUserId());
        assertEquals(2, backend.users.size());
        assertEquals(user.getRegistrationId(), deviceToken(user.getDeviceId()));
    }
}
