/*
 * Base for API classes: the constructor reads the app's version from the package manager, then
 * subclasses wrap an endpoint and JSON body in an ApiRequest handed to the shared ApiClient
 * session. Every exception is logged at debug level and swallowed, so callers get no error signal.
 */
package jp.drareza.android.api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.drareza.android.DrarezaLog;

import org.json.JSONObject;

abstract public class BaseApi {

    /**
     * These defaults remain whenever the package lookup below throws.
     */
    protected int versionCode = 1;
    protected String versionName = "1.0";
    protected final ApiClient session;

    public BaseApi(ApiClient paramApiClient) {
        this.session = paramApiClient;

        try {
            PackageManager pm = this.session.getContext().getPackageManager();
            assert(pm!=null);
            PackageInfo info = pm.getPackageInfo(this.session.getContext().getPackageName(), 0);
            this.versionCode = info.versionCode;
            this.versionName = info.versionName;

        } catch (Exception ex) {
            DrarezaLog.debug(ex);
        }
    }

    /**
     * Sends without a response handler, so no reply reaches the caller.
     */
    final protected void sendRequest(Endpoint paramEndpoint, JSONObject paramJSONObject) {
        try {
            this.session.send(new ApiRequest(paramEndpoint, paramJSONObject));
        } catch (Exception ex) {
            DrarezaLog.debug(ex);
        }
    }

    final protected void sendRequestWithCallback(Endpoint paramEndpoint, JSONObject paramJSONObject, ApiResponseHandler paramApiResponseHandler) {
        try {
            // When offline the request is still sent, but without the handler, so this path never
            // passes the handler to the session.
            if (ApiUtils.isNetworkConnected(this.session.getContext())) {
                this.session.sendWithListener(new ApiRequest(paramEndpoint, paramJSONObject), paramApiResponseHandler);
            } else {
                this.session.send(new ApiRequest(paramEndpoint, paramJSONObject));
            }
        } catch (Exception ex) {
            DrarezaLog.debug(ex);
        }
    }
}
