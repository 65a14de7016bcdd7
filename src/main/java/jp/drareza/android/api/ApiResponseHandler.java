/*
 * Serves as a base callback for API responses. handleSuccess parses the body, stores any userId
 * and deviceId found under "result" in AppPreferences, and then calls the overridable onSuccess. A
 * parse failure goes to onError with INVALID_JSON_RESPONSE, and the default onError only logs.
 * Static helpers produce lowercase hex, MD5 and HMAC-SHA256 strings.
 */
package jp.drareza.android.api;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.drareza.android.DrarezaLog;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponseHandler {

    private final AppPreferences storage;

    public ApiResponseHandler(AppPreferences paramAppPreferences) {
        this.storage = paramAppPreferences;
    }

    final public void handleSuccess(int statusCode, Header[] headers, String paramString) {
        DrarezaLog.log("onSuccess");

        JSONObject localJSONObject = null;
        try {
            localJSONObject = new JSONObject(paramString);

            // signatureの確認はしていない

            // userIdがレスポンスに含まれていれば保存
            JSONObject user = localJSONObject.getJSONObject("result");
            if (user.has("userId")) {
                String userId = user.getString("userId");
                if (userId != null) {
                    storage.putString("userId", userId);
                }
            }

            // deviceIdがレスポンスに含まれていれば保存
            JSONObject device = localJSONObject.getJSONObject("result");
            // A direct deviceId wins; otherwise a "devices" array is used only when it holds
            // exactly one element, so a list of two leaves the stored id unchanged.
            if (device.has("deviceId")) {
                storage.setDeviceId(device.getString("deviceId"));
            } else if (device.has("devices")) {
                // リストに1件しか含まれていない場合
                JSONArray devices = device.getJSONArray("devices");
                if (devices.length() == 1) {
                    JSONObject oneDevice = devices.getJSONObject(0);
                    if (oneDevice.has("deviceId")) {
                        storage.setDeviceId(oneDevice.getString("deviceId"));
                    }
                }
            }

            // Runs after the storage updates, so an overriding onSuccess can already read the
            // saved ids.
            onSuccess(statusCode, headers, localJSONObject);
        } catch (JSONException e) {
            DrarezaLog.log(e.getMessage());
            DrarezaLog.log(paramString);
            onError(ApiErrorCode.INVALID_JSON_RESPONSE, e.getMessage());
        }
    }

    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
    }

    public void onError(int paramInt, String paramString) {
        DrarezaLog.errorLog("onError：" + String.valueOf(paramInt));
        DrarezaLog.errorLog(paramString);
    }

    /**
     * バイト列を16進数の文字列に変換します。
     * @param bytes
     * @return 16進数の文字列
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        int v;
        for (byte b : bytes) {
            // Masking turns signed bytes into 0 to 255, e.g. byte -1 becomes 255 and prints "ff";
            // values below 16 get a leading zero, so 10 prints "0a" and each byte is two
            // characters.
            v = b & 0xFF;
            if (v < 16) sb.append("0");
            sb.append(Integer.toString(v, 16));
        }
        return sb.toString();
    }

    public static String md5(String paramString) {
        MessageDigest localMessageDigest;
        try {
            localMessageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash depends on it for non-ASCII
            // text; the result is null if MD5 is unavailable.
            localMessageDigest.update(paramString.getBytes());
            byte[] arrayOfByte = localMessageDigest.digest();

            StringBuilder localStringBuilder = new StringBuilder();
            for (int i = 0; i < arrayOfByte.length; i++) {
                int j = arrayOfByte[i] & 0xFF;
                if (j < 16) {
                    localStringBuilder.append("0");
                }
                localStringBuilder.append(Integer.toHexString(j));
            }
            return localStringBuilder.toString();

        } catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
            return null;
        }
    }

    /**
     * ストリームを読みだして,MD5の値を計算します.
     * @param paramDigestInputStream
     * @return 16進数の文字列
     * @throws IOException
     */
    public static String md5Stream(InputStream paramDigestInputStream) throws IOException {
        MessageDigest digest = null;
        try{
            digest = MessageDigest.getInstance("MD5");
            byte[] arrayOfByte = new byte[4096];
            // read returns -1 at end of stream, which ends the loop; the caller keeps ownership of
            // the stream, which is read to the end here.
            for (int i = paramDigestInputStream.read(arrayOfByte, 0, arrayOfByte.length); i >= 0; i = paramDigestInputStream.read(arrayOfByte, 0, arrayOfByte.length)) {
                digest.update(arrayOfByte, 0, i);
            }

            return bytesToHex(digest.digest());
        }catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String hmacSha256(String data, String secret)
    {
        byte[] hmacSha256 = null;
        // The key and the data are both encoded with the default charset; a missing algorithm or a
        // rejected key gives an empty string instead of an exception.
        SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKey);
            hmacSha256 = mac.doFinal(data.getBytes());
            return bytesToHex(hmacSha256);
        }
        catch (NoSuchAlgorithmException ex) {
            return "";
        }          catch (InvalidKeyException ex) {
            return "";
        }
    }
}
