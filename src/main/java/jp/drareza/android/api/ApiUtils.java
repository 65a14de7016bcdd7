/*
 * Static helpers for the API client. They cover HMAC signing with Base64 output, network and
 * foreground checks through Android system services, and filling ":name" path placeholders from a
 * JSON payload. Apart from the compiled pattern, no state is kept.
 */
package jp.drareza.android.api;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import java.security.InvalidParameterException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ApiUtils {

    /**
     * Matches a colon followed by one or more word characters, such as ":userId".
     */
    private static final Pattern PATH_PARAM_PATTERN =
            Pattern.compile(":[\\w_]+");

    /**
     * Base64-encodes the bytes of the HMAC helper's string result in the platform default charset.
     * NO_WRAP keeps the output on one line, ready for a header value.
     */
    public static String hmacBase64(String data, String signingKey) {
        final String hash = ApiResponseHandler.hmacSha256(data, signingKey);
        return Base64.encodeToString(hash.getBytes(), Base64.NO_WRAP);
    }

    /**
     * A null context gives false rather than throwing.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null) && networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Needs a non-null context. Returns true only if a running process is named exactly as this
     * app's package and has foreground importance.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance ==
                       ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each placeholder is replaced by the payload value of the same key, and that key is removed,
     * so the payload keeps only non-path fields. For example, "/user/:userId" with {userId:"42",
     * name:"x"} returns "/user/42" and leaves {name:"x"}. The payload is changed even if a later
     * placeholder then throws.
     */
    public static String fillPathParams(String path, JSONObject payload) throws JSONException {
        Matcher matcher = PATH_PARAM_PATTERN.matcher(path);
        while (matcher.find()) {
            String token = matcher.group();
            if (token.length() > 1) {
                // Splitting ":userId" gives ["", "userId"], so keyValue[0] is empty and the token
                // becomes the bare value.
                String[] keyValue = token.split(":");
                if (payload.has(keyValue[1])) {
                    String value = payload.getString(keyValue[1]);
                    path = path.replace(token, keyValue[0] + value);
                    payload.remove(keyValue[1]); // delete used param
                } else {
                    // The unchecked exception's message shows the path as filled so far.
                    throw new InvalidParameterException("lack params:" + path);
                }
            }
        }
        return path;
    }

}
