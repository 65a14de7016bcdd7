/*
 * Collects the parts of one request through setters: queue id, path, method, headers, body and
 * retry count. It turns them into a SignedApiRequest constructed with the app id and secret given
 * at creation. Each createRequest resets most fields, so one builder can be reused for successive
 * requests, as OfflineQueueDatabase does.
 */
package jp.drareza.android.net;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import jp.drareza.android.api.SignedApiRequest;
import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.AppPreferences;
import jp.drareza.android.api.HttpMethod;

public class RequestBuilder {

    private final String appId;
    private final String appSecret;
    private final Handler handler;
    private final Context context;

    private HttpMethod method = HttpMethod.GET;
    private int queueId;
    private String path;
    private int retryCount;
    private Map headers;
    private String body;

    /**
     * Always attaches a fresh response handler backed by AppPreferences, so each built request
     * gets a listener registered with handler.
     */
    public QueuedRequest build() {
        return createRequest(new ApiResponseHandler(new AppPreferences(context)));
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public RequestBuilder(String appId, String appSecret, Context context, Handler handler) {
        this.appSecret = appSecret;
        this.appId = appId;
        this.handler = handler;
        this.context = context.getApplicationContext();
    }

    public SignedApiRequest createRequest(ApiResponseHandler listener) {
        SignedApiRequest request = new SignedApiRequest(appId, appSecret);
        request.setQueueId(queueId);
        request.setHeaders(headers);
        request.setMethod(method);
        request.setBody(body);
        request.setPath(path);
        request.setRetryCount(retryCount);
        if (listener != null) {
            request.setListener(handler, listener);
        }
        // After the copy, queue id, path, retry count, headers and body return to empty values.
        // method is not reset and carries over to the next request unless set again.
        queueId = 0;
        path = "";
        retryCount = 0;
        headers = new HashMap();
        body = "";
        return request;
    }
}
