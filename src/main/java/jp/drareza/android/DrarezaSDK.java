/*
 * Keeps one process-wide SDK object that reads the API key, secret and GCM sender id from the
 * app's string resources, sets up push when first created from an Activity, and reports push-open
 * events. The static entry points each fetch the singleton through getInstance and then use a
 * lazily built ApiClient and PushApi, which share one RequestBuilder and Handler. Hosts call start
 * and stop from Activity lifecycle callbacks: start registers the push broadcast receiver and
 * flushes the API session, and stop unregisters it and cancels the session. Push handling works
 * only after registerGcm has set pushEnabled.
 */
package jp.drareza.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import jp.drareza.android.api.ApiClient;
import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.AppPreferences;
import jp.drareza.android.api.push.OnPushMessageListener;
import jp.drareza.android.api.push.PushApi;
import jp.drareza.android.api.user.UserAttributes;
import jp.drareza.android.net.RequestBuilder;
import jp.drareza.android.push.GCMRegister;
import jp.drareza.android.push.GCMRegisterTask;

import org.json.JSONObject;

public class DrarezaSDK {
    public static final String VERSION = "0.2.2";

    private static DrarezaSDK instance;
    private Context context;

    private String apiKey;
    private String secretKey;
    private boolean pushEnabled = false;

    private ApiClient apiSession;
    private PushApi pushApi;
    /**
     * new Handler() binds to the Looper of the thread that first builds the SDK, and it throws if
     * that thread has none.
     */
    private final Handler handler = new Handler();
    /**
     * Counts start calls across the process; the check in start sees 0, 1, 2 on the first three
     * calls, so GCM re-registration is tried from the third call on.
     */
    private static int startCount = 0;

    public static synchronized DrarezaSDK getInstance(Context paramContext) {
        if (instance == null) {
            initialize(paramContext);
        }
        return instance;
    }

    /**
     * Like the Context overload, this runs initialize only while no instance exists, so GCM setup
     * and launch-intent handling happen on the first call alone.
     */
    public static synchronized DrarezaSDK getInstance(Activity paramActivity) {
        if (instance == null) {
            initialize(paramActivity);
        }
        return instance;
    }

    public static void setDebugMode(boolean paramBoolean) {
        DrarezaLog.enabled = paramBoolean;
    }

    public static AppPreferences getStorage(Context paramContext) {
        return new AppPreferences(paramContext);
    }

    /**
     * Both keys come from the "drareza_api_key" and "drareza_secret_key" string resources and stay
     * null when a resource is missing.
     */
    private DrarezaSDK(Context paramContext, String paramString1, String paramString2) {
        setContext(paramContext);

        this.apiKey = this.getResourceString("drareza_api_key");
        this.secretKey = this.getResourceString("drareza_secret_key");
    }

    private static void initialize(Context paramContext) {
        if (DrarezaSDK.instance == null) {
            DrarezaSDK.instance = new DrarezaSDK(paramContext, null, null);
        } else {
            DrarezaSDK.instance.setContext(paramContext);
        }

        DrarezaLog.log("initialize");

        // Only an Activity triggers GCM registration and launch-intent handling; registerGcm sets
        // pushEnabled when it succeeds, and the check below reads it straight after.
        if (paramContext instanceof Activity) {
            DrarezaLog.log("this is Activity");
            Activity paramActivity = (Activity) paramContext;

            //GCM登録
            String sender_id = DrarezaSDK.instance.getResourceString("drareza_sender_id");
            if((sender_id != null) && (!sender_id.isEmpty())){
                DrarezaSDK.instance.registerGcm(paramActivity, sender_id);
            }

            Intent intent = paramActivity.getIntent();

            if (DrarezaSDK.instance.pushEnabled) {
                DrarezaSDK.instance.handleIntent(intent);
            } else {
                DrarezaLog.log("not");
            }
        }
    }

    private String getResourceString(String paramString) {
        try {
            // getIdentifier returns 0 for an unknown name, and getString(0) then throws, which is
            // caught, so a missing resource gives null.
            int i = this.context.getResources().getIdentifier(paramString, "string", this.context.getPackageName());
            return this.context.getString(i);
        } catch (Exception ex) {
            return null;
        }
    }

    private void setContext(Context paramContext) {
        // Storing the application context keeps the long-lived singleton from holding an Activity.
        this.context = paramContext.getApplicationContext();
    }

    /**
     * One receiver is reused across register and unregister cycles; receiverRegistered records
     * whether it is currently registered on the application context.
     */
    private final BroadcastReceiver messageReceiver = new MessageReceiver(this);
    private boolean receiverRegistered = false;

    private void handleIntent(Intent paramIntent) {
        if (this.pushEnabled) {
            String sender_id = this.getResourceString("drareza_sender_id");

            if ((sender_id != null) && (!sender_id.isEmpty())) {
                // A push-open is reported only when push is enabled, a sender id exists and the
                // intent carries this extra; a failure in trackPushOpen is logged, not thrown.
                if (paramIntent.hasExtra("x-pmb-push-id")) {
                    String pushID = paramIntent.getStringExtra("x-pmb-push-id");

                    DrarezaLog.log("受信:" + pushID);

                    try {
                        getPushApi().trackPushOpen(pushID);
                    } catch (Exception ex) {
                        DrarezaLog.debug(ex);
                    }
                }
            }
        } else {
            DrarezaLog.log("not enable Push");
        }
    }

    private void registerGcm(Activity paramActivity, String senderID) {
        try {
            GCMRegister.checkDevice(paramActivity);
            GCMRegister.checkManifest(paramActivity);

            // pushEnabled is set as soon as the async task starts, before any token arrives.
            // Without Play services, a user-attributes create call with an empty JSON object still
            // goes out, and its handler stores any returned userId or deviceId.
            if (GCMRegister.isSupportPlayServices(paramActivity)) {
                //(try) get_gcm_id
                new GCMRegisterTask(paramActivity.getApplicationContext(), senderID).execute(null, null, null);
                this.pushEnabled = true;
            } else {
                getUserAttributes().create(new JSONObject(), new ApiResponseHandler(getStorage(context)));
                DrarezaLog.errorLog("NotSupportPlayServices");
            }

            //Activityの場合、コールバックをセット
            this.registerMessageReceiver(paramActivity);
        } catch (Exception ex) {
            // An exception from the device or manifest check lands here, so the receiver
            // registration above is skipped.
            DrarezaLog.debug(ex);
        }
    }

    private synchronized ApiClient getApiSession() {
        // Builds the ApiClient once; the synchronized method keeps concurrent callers on one
        // instance, with the keys read when the object was constructed.
        if (apiSession == null) {
            RequestBuilder builder = new RequestBuilder(apiKey, secretKey, context, handler);
            apiSession = new ApiClient(context, builder);
        }
        return apiSession;
    }

    final synchronized PushApi getPushApi() {
        if (this.pushApi == null) {
            pushApi = new PushApi(getApiSession());
        }
        return pushApi;
    }

    private UserAttributes getUserAttributes() {
        return new UserAttributes(getApiSession(), new AppPreferences(context));
    }

    public static UserAttributes getUser(Context paramContext) {
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramContext);
        return sdk.getUserAttributes();
    }

    public static void clearStorage(Context paramContext) {
        AppPreferences storage = DrarezaSDK.getStorage(paramContext);
        android.content.SharedPreferences.Editor edit = storage.edit();
        edit.clear().commit();
    }

    public static void setOnPushMessageListener(Context paramContext, OnPushMessageListener paramOnPushMessageListener) {
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramContext);
        sdk.getPushApi().setMessageListener(paramOnPushMessageListener);
    }

    /*
     * ライフサイクル
     */
    public static void start(Activity activity) {
        //レシーバー登録
        DrarezaSDK sdk = DrarezaSDK.getInstance(activity);
        sdk.registerMessageReceiver(activity);

        //ライフサイクルとGCMのresume,pause
        if (startCount > 1) {
            String sender_id = sdk.getResourceString("drareza_sender_id");

            UserAttributes attributes = sdk.getUserAttributes();
            // Re-registration needs UserAttributes.isNeedRegister to report true and a non-null
            // sender id.
            if (attributes.isNeedRegister() && (sender_id != null)) {
                //register
                sdk.registerGcm(activity, sender_id);
            }
        }
        startCount++;
    }

    public static void stop(Context paramContext) {
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramContext);
        // Unregisters the receiver if it is registered and always cancels the API session.
        sdk.unregisterMessageReceiver(paramContext);
    }

    public static void receiveOnCreate(Activity paramActivity) {
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramActivity);
        sdk.handleIntent(paramActivity.getIntent());
    }

    public static void receiveOnNewIntent(Intent paramIntent, Activity paramActivity) {
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramActivity);
        sdk.handleIntent(paramIntent);
    }

    /**
     * Passes a GCM registration id to PushApi.registerDeviceToken; with a plain Context and no
     * instance yet, the SDK is created without push setup.
     */
    public static void registerPush(Context paramContext, String registration_id){
        DrarezaSDK sdk = DrarezaSDK.getInstance(paramContext);
        PushApi api = sdk.getPushApi();
        api.registerDeviceToken(registration_id);
    }

    /*
     * ブロードキャストの処理
     */
    private void registerMessageReceiver(Context paramContext) {
        // Re-registering first unregisters, which also cancels the session. Registration happens
        // only while pushEnabled, so calling this before GCM setup registers nothing but still
        // flushes the session.
        this.context = paramContext.getApplicationContext();

        if (this.receiverRegistered) {
            this.unregisterMessageReceiver(paramContext);
        }

        if ((this.pushEnabled) && (!this.receiverRegistered)) {
            DrarezaLog.errorLog("registerReceiver");
            this.receiverRegistered = true;
            paramContext.getApplicationContext().registerReceiver(this.messageReceiver, new IntentFilter("jp.drareza.android.push.RECEIVE_MESSAGE"));
        }
        this.getApiSession().flushPending();
    }

    private void unregisterMessageReceiver(Context paramContext) {
        // The catch covers unregisterReceiver failing; the session cancel below runs whether or
        // not anything was unregistered.
        if ((this.pushEnabled) && (this.receiverRegistered)) {
            try {
                DrarezaLog.errorLog("unregisterReceiver");
                this.receiverRegistered = false;
                paramContext.getApplicationContext().unregisterReceiver(this.messageReceiver);
            } catch (Exception ex) {
                DrarezaLog.debug(ex);
            }
        }

        this.getApiSession().cancel();
    }
}
