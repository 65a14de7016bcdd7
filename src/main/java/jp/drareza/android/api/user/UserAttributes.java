/*
 * Builds JSON bodies describing the user, locale and device, and sends them to the user endpoints
 * through the inherited BaseApi request methods. The stored user id, device id and device token
 * are read from AppPreferences. Locale fields (language, country, time zone) start every
 * user-creation and attribute-update body built here, and device fields fill every device create
 * or update body. registerDeviceToken is the main entry point: it chooses between creating a user,
 * creating a device for an existing user, or updating the known device, depending on which stored
 * ids are empty. Attribute updates go through sendRequest without a handler, while registration
 * calls pass an ApiResponseHandler built on the same storage.
 */
package jp.drareza.android.api.user;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.drareza.android.DrarezaLog;
import jp.drareza.android.api.ApiClient;
import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.AppPreferences;
import jp.drareza.android.api.BaseApi;
import jp.drareza.android.api.Endpoint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributes extends BaseApi {

    /**
     * Source of the persisted ids, device token and app version values; getUserId and getDeviceId
     * query it on each call rather than caching.
     */
    private AppPreferences storage;

    public UserAttributes(ApiClient sender, AppPreferences storage) {
        super(sender);
        this.storage = storage;
    }

    public String getUserId() {
        return storage.getUserId();
    }

    public String getDeviceId() {
        return storage.getDeviceId();
    }

    public String getRegistrationId() {
        return storage.getDeviceToken();
    }

    private JSONObject buildDevicesAttributes(String deviceToken, String email,
            boolean registerUser) {
        // Starts from the locale object, so the create body carries lang, country and timeZone
        // beside a one-element devices array.
        JSONObject json = buildLocaleAttributes();
        try {
            JSONArray ds = new JSONArray();
            ds.put(buildDeviceAttributes(deviceToken));
            json.put("devices", ds);
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        return json;
    }

    private JSONObject buildLocaleAttributes() {
        JSONObject json = new JSONObject();
        try {
            // With a default locale of ja_JP and default zone Asia/Tokyo, this yields lang "ja",
            // country "JP" and timeZone "Asia/Tokyo".
            json.put("lang", Locale.getDefault().getLanguage());
            json.put("country", Locale.getDefault().getCountry());
            json.put("timeZone", TimeZone.getDefault().getID());
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        return json;
    }

    private JSONObject buildDeviceAttributes(String deviceToken) {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceType", "android");
            json.put("appVersion", versionName);
            json.put("sdkVersion", android.os.Build.VERSION.SDK);
            json.put("model", android.os.Build.MODEL);
            json.put("systemVersion", android.os.Build.VERSION.RELEASE);
            json.put("lang", Locale.getDefault().getLanguage());

            // A null token leaves the key out entirely instead of writing a JSON null.
            if (deviceToken != null) {
                json.put("deviceToken", deviceToken);
            }
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        return json;
    }

    /**
     * Called by registerDeviceToken when no user id is stored yet.
     */
    void createUserForDevice(String deviceToken, ApiResponseHandler listener) {
        create(buildDevicesAttributes(deviceToken, null, true), listener);
    }

    public void create(JSONObject params, ApiResponseHandler listener) {
        sendRequestWithCallback(Endpoint.USER_CREATE, params, listener);
    }

    public void updateAttributes(Map attrs) {
        JSONObject json = buildLocaleAttributes();
        try {
            // Keys are cast to String, so a non-String key throws ClassCastException here; a key
            // equal to a locale field overwrites that field.
            for (Object object : attrs.entrySet()) {
                Map.Entry entry = (Map.Entry) object;
                json.put((String) entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
        updateAttributes(json);
    }

    public void updateAttributes(JSONObject attrs) {
        // While no user id is stored, the attributes are discarded rather than sent.
        if (!getUserId().isEmpty()) {
            sendUserUpdate(getUserId(), attrs);
        }
    }

    public void updateAttribute(String name, Object value) {
        try {
            JSONObject json = buildLocaleAttributes();
            json.put(name, value);

            // Passing null makes sendUserUpdate fall back to the stored user id when one is set.
            sendUserUpdate(null, json);
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
    }

    private void sendUserUpdate(String uid, JSONObject params) {
        try {
            // An explicit uid takes precedence over the stored one; with neither, the body is sent
            // without a userId key.
            if (uid != null) {
                params.put("userId", uid);
            } else if (!getUserId().isEmpty()) {
                params.put("userId", getUserId());
            }
        } catch (JSONException e) {
            DrarezaLog.debug(e);
            // If adding userId fails, no request is sent.
            return;
        }
        sendRequest(Endpoint.USER_UPDATE, params);
    }

    final void createDeviceForUser(String deviceToken, ApiResponseHandler lsnr) {
        JSONObject json = buildDeviceAttributes(deviceToken);
        try {
            json.put("userId", getUserId());
            sendRequestWithCallback(Endpoint.USER_DEVICE_CREATE, json, lsnr);
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
    }

    public boolean isNeedRegister() {
        return storage.isCredentialsMissing();
    }

    public void registerDeviceToken(String deviceToken) {
        // Evaluated before saveAppProperties at the end overwrites the stored version values.
        boolean appPropertiesChanged = storage
                .isAppPropertiesChanged(versionCode, versionName);
        // The early return happens only when checkAndUpdateDeviceToken returns true and the app
        // properties are unchanged; in that case nothing is sent and the version values are not
        // saved again.
        if (storage.checkAndUpdateDeviceToken(deviceToken)
                && !appPropertiesChanged) {
            return;
        }

        ApiResponseHandler lsnr = new ApiResponseHandler(storage);
        // Stored state picks the branch: with no user id, a user is created along with this
        // device; with a user but no device id, a device is created; with both ids, the existing
        // device is updated.
        if (getUserId().isEmpty()) {
            createUserForDevice(deviceToken, lsnr);
        } else {
            UserCreateFallbackCallback lsnr2 = new UserCreateFallbackCallback(
                    this, storage, lsnr, deviceToken);
            // lsnr3 receives lsnr2 as well as the base handler lsnr, chaining the two fallback
            // handlers.
            DeviceCreateFallbackCallback lsnr3 = new DeviceCreateFallbackCallback(
                    this, storage, lsnr, deviceToken, lsnr2);
            if (getDeviceId().isEmpty()) {
                createDeviceForUser(deviceToken, lsnr2);
            } else {
                JSONObject json = buildDeviceAttributes(deviceToken);
                try {
                    json.put("userId", getUserId());
                    json.put("deviceId", getDeviceId());
                    sendRequestWithCallback(Endpoint.USER_DEVICE_UPDATE, json,
                            lsnr3);
                } catch (JSONException e) {
                    DrarezaLog.debug(e);
                }
            }
        }
        // Runs on every branch past the early return, including when building the update body
        // throws JSONException.
        storage.saveAppProperties(versionCode, versionName);
    }

}
