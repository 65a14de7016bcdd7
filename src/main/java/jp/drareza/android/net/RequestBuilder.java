package jp.drareza.android.net;

import android.content.Context;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import jp.drareza.android.api.ApiRequest2;
import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.AppPreferences;
import jp.drareza.android.api.HttpMethod;

public class RequestBuilder {

    private final String prefix;
    private final String host;
    private final Handler handler;
    private final Context context;

    private HttpMethod method = HttpMethod.GET;
    private int attempts;
    private String payload;
    private int priority;
    private Map headers;
    private String contentType;

    public QueuedRequest build() {
        return createRequest(new ApiResponseHandler(new AppPreferences(context)));
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    public RequestBuilder(String path, String baseUrl, Context context, Handler handler) {
        this.host = baseUrl;
        this.prefix = path;
        this.handler = handler;
        this.context = context.getApplicationContext();
    }

    public ApiRequest2 createRequest(ApiResponseHandler listener) {
        ApiRequest2 request = new ApiRequest2(prefix, host);
        request.setTimeout(attempts);
        request.setHeaders(headers);
        request.setMethod(method);
        request.setBody(contentType);
        request.setVersion(payload);
        request.setRetryCount(priority);
        if (listener != null) {
            request.setListener(handler, listener);
        }
        attempts = 0;
        payload = "";
        priority = 0;
        headers = new HashMap();
        contentType = "";
        return request;
    }
}
