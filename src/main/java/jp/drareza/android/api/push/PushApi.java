/*
 * Reports push-notification opens to the server and passes incoming push content to an optional
 * app listener. handleMessage is the entry point: it clears the shown notification, hands pushId,
 * title and message to the listener, then calls trackPushOpen. trackPushOpen skips a pushId equal
 * to the last one it accepted; otherwise it posts the id as JSON to the push-open endpoint through
 * the inherited session. registerDeviceToken passes a token on to the user object obtained from
 * DrarezaSDK.
 */
package jp.drareza.android.api.push;

import android.app.NotificationManager;
import android.content.Context;

import jp.drareza.android.DrarezaLog;
import jp.drareza.android.DrarezaSDK;
import jp.drareza.android.api.ApiClient;
import jp.drareza.android.api.ApiRequest;
import jp.drareza.android.api.BaseApi;
import jp.drareza.android.api.Endpoint;
import jp.drareza.android.api.user.UserAttributes;

import org.json.JSONException;
import org.json.JSONObject;

public class PushApi extends BaseApi {

    public static final String KEY_PUSH_ID = "x-pmb-push-id";

    public static final String KEY_PUSH_TITLE = "title";

    public static final String KEY_PUSH_MESSAGE = "message";

    private OnPushMessageListener messageListener;

    /**
     * Only the most recent id is kept, so "a","a","b" sends two reports but "a","b","a" sends
     * three. It starts empty, and null ids return before reaching it.
     */
    private String lastPushId;

    private boolean pushOpenEnabled;

    public final void setMessageListener(OnPushMessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public PushApi(ApiClient sender) {
        super(sender);
        lastPushId = "";
        pushOpenEnabled = true;
    }

    public final void trackPushOpen(String pushId) {
        if (pushId == null) {
            return;
        }
        synchronized (lastPushId) {
            if (lastPushId.equals(pushId)) {
                return;
            } else {
                lastPushId = pushId;
            }
        }

        JSONObject map;
        try {
            map = new JSONObject();
            map.put("pushId", pushId);
            session.send(new ApiRequest(Endpoint.PUSH_OPEN, map));
        } catch (JSONException e) {
            DrarezaLog.debug(e);
        }
    }

    public final void registerDeviceToken(String deviceToken) {
        final UserAttributes user = DrarezaSDK.getUser(session.getContext());
        user.registerDeviceToken(deviceToken);
    }

    public final void handleMessage(Context context, String pushId,
            String title, String message, int notificationId) {
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The cancel comes before the listener runs, so the notification with this id is already
        // gone when onMessage is called.
        nm.cancel(notificationId);
        if (messageListener != null) {
            messageListener.onMessage(pushId, title, message);
        }

        if (!pushOpenEnabled) {
            return;
        }
        trackPushOpen(pushId);
    }
}
