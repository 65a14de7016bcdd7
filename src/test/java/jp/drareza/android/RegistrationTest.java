package jp.drareza.android;

import static jp.drareza.example.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import jp.drareza.android.api.user.UserAttributes;
import jp.drareza.android.push.GCMRegister;
import jp.drareza.example.ExampleActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class RegistrationTest extends AppTestCase {

    @Test
    public void startWithPlayServicesRegistersUserAndDeviceToken() throws Exception {
        startRegistered();
        UserAttributes user = DrarezaSDK.getUser(app);

        assertTrue(backend.users.containsKey(user.getUserId()));
        JSONObject device = backend.devices.get(user.getDeviceId());
        assertEquals(user.getUserId(), device.getString("userId"));
        assertEquals(user.getRegistrationId(), device.getString("deviceToken"));
        assertTrue(user.getRegistrationId().startsWith("123456789012:jp.drareza.example:"));
    }

    @Test
    public void startWithoutPlayServicesRegistersUserWithoutDevice() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        UserAttributes user = DrarezaSDK.getUser(app);
        // No device id ever appears in this case, so the wait is on the user id instead.
        waitFor(() -> !user.getUserId().isEmpty());

        assertEquals(1, backend.users.size());
        assertTrue(backend.users.containsKey(user.getUserId()));
        // deviceOf gives null when no stored device names this user.
        assertNull(backend.deviceOf(user.getUserId()));
        assertEquals("", user.getRegistrationId());
        assertEquals("", user.getDeviceId());
    }

    @Test
    public void checkManifestNeedsThePackagesC2dmPermission() {
        GCMRegister.checkManifest(app);
        // The wrapper only changes the reported package name, so checkManifest looks for that
        // package's permission, which is not declared, and throws.
        ContextWrapper other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "jp.drareza.other";
            }
        };
        assertThrows(IllegalStateException.class, () -> GCMRegister.checkManifest(other));
    }
}
