/*
 * Background task that registers with GCM for one sender id, logs the registration id and passes
 * it to DrarezaSDK.registerPush. On IOException it logs the error and returns null, and
 * registerPush is not called.
 */
package jp.drareza.android.push;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.drareza.android.DrarezaLog;
import jp.drareza.android.DrarezaSDK;

public class GCMRegisterTask extends AsyncTask<Void, Void, String> {

    private final Context context;
    private final String senderId;

    /**
     * The context is kept for the task's lifetime and used from the background thread.
     */
    public GCMRegisterTask(Context context, String senderId) {
        this.context = context;
        this.senderId = senderId;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            String registrationId = GoogleCloudMessaging.getInstance(context).register(senderId);
            DrarezaLog.log("registrationId:" + registrationId);
            DrarezaSDK.registerPush(context, registrationId);
            return registrationId;
        } catch (IOException e) {
            DrarezaLog.debug(e);
            return null;
        }
    }
}
