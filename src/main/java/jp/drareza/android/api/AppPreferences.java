/*
 * Keeps this app's small persistent state in one private SharedPreferences file: a device id,
 * device token and user id, plus a JSON snapshot of app and device properties. Every getter reads
 * through getString, so a missing key comes back as an empty string, and the credential checks
 * treat empty as absent. saveAppProperties writes the snapshot that isAppPropertiesChanged later
 * compares field by field against the current build and device values.
 */
package jp.drareza.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

import jp.drareza.android.DrarezaLog;

import org.json.JSONObject;

public final class AppPreferences {

    private SharedPreferences prefs;

    public AppPreferences(Context context) {
        // Opened through the application context in private mode, so every instance of this class
        // reaches the same file.
        prefs = context.getApplicationContext().getSharedPreferences(
                "_mbaas_pref_storage_", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return (prefs != null)
                ? prefs.edit() : null;
    }

    /**
     * The default is returned both when no preferences were opened and when the key is absent.
     */
    private String getString(String key, String def) {
        return (prefs != null)
                ? prefs.getString(key, def) : def;
    }

    /**
     * apply updates the in-memory values at once and writes them to disk in the background, so a
     * following read already sees the new value.
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A null id is ignored and any stored id stays.
     */
    public void setDeviceId(String value) {
        if (value != null) {
            putString("deviceId", value);
        }
    }

    /**
     * get userId
     * @return String
     */
    public String getUserId() {
        // An empty result means no user is stored, and ApiClient.send then only queues requests
        // without sending them.
        return getString("userId", "");
    }

    /**
     * get device id
     * @return String
     */
    public String getDeviceId() {
        return getString("deviceId", "");
    }

    /**
     * Returns registered device token or empty string
     */
    public String getDeviceToken() {
        return getString("deviceToken", "");
    }

    /**
     * save application properties
     * @param versionCode int
     * @param versionName String
     */
    public void saveAppProperties(int versionCode, String versionName) {

        // The six fields written here are the same six that isAppPropertiesChanged checks, and
        // Build.VERSION.SDK is the API level as a string.
        JSONObject config = new JSONObject();
        try {
            config.put("versionCode", versionCode);
            config.put("versionName", versionName);
            config.put("sdkVersion", Build.VERSION.SDK);
            config.put("lang", Locale.getDefault().getLanguage());
            config.put("model", Build.MODEL);
            config.put("systemVersion", Build.VERSION.RELEASE);
            putString("_mbaas_app_properties_", config.toString());
        }
        catch (Exception e) {
            // On failure nothing is stored, so the next isAppPropertiesChanged call reports a
            // change.
            DrarezaLog.errorLog(e.getMessage());
        }
    }

    /**
     * Returns true if application properties changed
     * @param versionCode int
     * @param versionName String
     * @return boolean
     */
    public boolean isAppPropertiesChanged(int versionCode, String versionName) {

        try {
            // With nothing stored, parsing the empty string throws, and the catch returns true, so
            // the first check after install counts as a change.
            JSONObject config = new JSONObject(
                    getString("_mbaas_app_properties_", ""));

            DrarezaLog.errorLog(config.toString());

            // Each test returns true when its key is missing or its value differs, for example a
            // stored versionCode of 3 checked against 4.
            if (!(config.has("versionCode")
                    && config.getInt("versionCode") == versionCode))
                return true;
            if (!(config.has("versionName")
                    && versionName.equals(config.getString("versionName"))))
                return true;
            if (!(config.has("sdkVersion")
                    && Build.VERSION.SDK.equals(config.getString("sdkVersion"))))
                return true;
            if (!(config.has("lang")
                    && Locale.getDefault().getLanguage().equals(config.getString("lang"))))
                return true;
            if (!(config.has("model")
                    && Build.MODEL.equals(config.getString("model"))))
                return true;
            if (!(config.has("systemVersion")
                    && Build.VERSION.RELEASE.equals(config.getString("systemVersion"))))
                return true;

            return false;
        }
        catch (Exception e) {
            // A null versionName also lands here, because calling equals on it throws.
            return true;
        }
    }

    /**
     * Returns true if one of credentials is missing
     */
    public boolean isCredentialsMissing() {

        // True as soon as any one of the three stored values is empty.
        return ((getDeviceToken().isEmpty())
                || (getDeviceId().isEmpty())
                || (getUserId().isEmpty()));
    }

    /**
     * Saves the device token and returns true if the same token was already
     * stored together with a device id and a user id.
     */
    public boolean checkAndUpdateDeviceToken(String newDeviceToken) {

        // A null token stores nothing and counts as not already registered.
        if (newDeviceToken == null) return false;

        String deviceToken = getDeviceToken();
        String userId = getUserId();

        // Computed before the new token is written, so it compares against the previous one:
        // stored "a" with new "a", plus a device id and a user id, gives true, while new "b" gives
        // false but still stores "b".
        boolean isAlready = ((!deviceToken.isEmpty())
                && (!getDeviceId().isEmpty())
                && (deviceToken.equals(newDeviceToken))
                && (!userId.isEmpty()));

        if (newDeviceToken != null) {
            putString("deviceToken", newDeviceToken);
        }

        return isAlready;
    }
}
