/*
 * Builds one HTTPS call from its method, path, headers and JSON body, signs it with the app id and
 * secret, runs it on the client passed to execute, and reports the outcome to a listener. The
 * fields are filled through the setters and setListener before execute runs. Statuses of 500 and
 * up and of 400 and up become errors, and a success is accepted only after the response signature
 * checks out. Results and errors reach the listener as Runnables posted to the Handler set
 * alongside it. I/O failures are thrown back to the caller unchecked until five have been counted,
 * and the next one is reported.
 */
package jp.drareza.android.api;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import jp.drareza.android.DrarezaLog;
import jp.drareza.android.api.exception.HttpStatusException;
import jp.drareza.android.net.QueuedRequest;
import jp.drareza.android.net.RequestSpec;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignedApiRequest implements QueuedRequest, RequestSpec {

    private final String appId;

    private final String appSecret;

    private HttpMethod method = HttpMethod.GET;

    private String path;

    private String body;

    /**
     * Keys and values must be Strings, because execute casts each entry before copying it onto the
     * request.
     */
    Map headers;

    private int queueId;

    /**
     * The number of I/O failures already thrown back by execute. Reaching 5 switches the next
     * failure to an error report.
     */
    private int retryCount = 0;

    /**
     * Listener callbacks are posted here, so they run on this Handler's thread. It must be set
     * whenever a listener is.
     */
    private Handler handler;

    ApiResponseHandler listener;

    public SignedApiRequest(String appId, String appSecret) {
        this.appSecret = appSecret;
        this.appId = appId;
    }

    @Override
    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public HttpMethod getMethod() {
        return this.method;
    }

    public void setMethod(HttpMethod method) {
        this.method = method;
    }

    @Override
    public String getPayload() {
        return this.body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public Map getHeaders() {
        return this.headers;
    }

    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    public int getQueueId() {
        return this.queueId;
    }

    public void setQueueId(int queueId) {
        this.queueId = queueId;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    private String buildUrl(JSONObject body) {
        // The version segment comes first, so a path of "/users" formats to "/v1/users".
        return new Uri.Builder()
                .scheme("https")
                .authority("api.acme.example")
                .path(String.format("/v%s%s", 1, path))
                .build().toString();
    }

    private StringEntity buildEntity() {
        StringEntity entity = null;
        try {
            entity = new StringEntity(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, but the null return leaves the entity
            // unset if that ever failed.
            return null;
        }

        return entity;
    }

    public void setListener(Handler handler, ApiResponseHandler listener) {
        this.listener = listener;
        this.handler = handler;
    }

    private void notifyError(int code, String message) {
        // With no listener the error is dropped without notice.
        if (listener != null) {
            Runnable responseNotifier = new ErrorNotifier(this, code, message);
            this.handler.post(responseNotifier);
        }
    }

    /**
     * Sets the JSON content type, then reads the entity stream to compute the MD5 header. Any read
     * failure is logged and the header is left out, and the stream is closed in every case.
     */
    private static void setContentMd5(HttpEntityEnclosingRequestBase request) {
        String contentMd5 = null;
        InputStream content = null;

        request.setHeader("Content-Type", "application/json; charset=UTF-8");

        try {
            content = request.getEntity().getContent();
            contentMd5 = ApiResponseHandler.md5Stream(content);
            if (contentMd5 != null) {
                request.setHeader("Content-MD5", contentMd5);
            }
        }
        catch (IOException e) {
            DrarezaLog.debug(e);
        }
        catch (IllegalStateException e) {
            DrarezaLog.debug(e);
        }
        finally {
            if (content != null) {
                try {
                    content.close();
                } catch (IOException e) {
                    DrarezaLog.debug(e);
                }
            }
        }
    }

    @Override
    public void execute(AbstractHttpClient client) {
        try {
            DrarezaLog.log(this.buildUrl(null));
            HttpRequestBase request = null;
            switch (method) {
                case POST:
                    request = new HttpPost(this.buildUrl(null));
                    break;
                case PUT:
                    request = new HttpPut(this.buildUrl(null));
                    break;
                case DELETE:
                    request = new HttpDelete(this.buildUrl(null));
                    break;
                case GET:
                default:
                    request = new HttpGet(this.buildUrl(null));
                    break;
            }
            // Only POST and PUT carry a body, so GET and DELETE send no entity.
            if (request instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) request).setEntity(this.buildEntity());
            }
            // Caller headers are copied afterwards, and setHeader replaces a header of the same
            // name, so they can override this one.
            request.setHeader("Host", "api.acme.example");
            for (Map.Entry entry : (Set<Map.Entry>) this.headers.entrySet()) {
                request.setHeader((String) entry.getKey(), (String) entry.getValue());
            }

            RequestSigner signer = new RequestSigner(appId, appSecret);
            // Content-Type and Content-MD5 are set before sign runs, so both are already on the
            // request when it is signed.
            if (request instanceof HttpEntityEnclosingRequestBase) {
                SignedApiRequest.setContentMd5((HttpEntityEnclosingRequestBase)request);
            }
            signer.sign(request);

            DrarezaLog.log("StartRequest");
            DrarezaLog.dumpRequestHeader(request);

            HttpResponse httpResponse = client.execute(request);

            DrarezaLog.dumpResponseHeader(httpResponse);

            int statusCode = httpResponse.getStatusLine().getStatusCode();
            DrarezaLog.log("=======================");
            DrarezaLog.log("status:" + String.valueOf(statusCode));

            if (statusCode >= 500) {
                // The body is discarded so the connection is released, and the HTTP status becomes
                // the error code reported to the listener.
                httpResponse.getEntity().consumeContent();
                throw new HttpStatusException("server error status code:" + String.valueOf(statusCode), statusCode);
            }

            String httpBody = EntityUtils.toString(httpResponse.getEntity());
            DrarezaLog.log("=======================");
            DrarezaLog.log("httpBody:" + String.valueOf(httpBody));
            DrarezaLog.log("=======================");

            if (statusCode >= 400) {
                // By default the message joins the text and the code with no space, giving "client
                // request error404". A JSON body such as {"error_message":"not found"} replaces
                // it, and a non-JSON body keeps the default.
                String message = "client request error" + String.valueOf(statusCode);
                try {
                    JSONObject jsonResponse = new JSONObject(httpBody);
                    if (jsonResponse.has("error_message")) {
                        message = jsonResponse.getString("error_message");
                    }
                }
                catch (JSONException jsonException) {
                    DrarezaLog.log(jsonException.getMessage());
                }

                throw new HttpStatusException(message, statusCode);
            }

            // Signatures are checked only for statuses below 400, since error statuses have
            // already thrown.
            if (!signer.verify(httpResponse, httpBody)) {
                throw new HttpStatusException("invalid response signature", ApiErrorCode.INVALID_SIGNATURE_RESPONSE);
            }

            Header[] session_tokens = httpResponse.getHeaders("X-PMB-User-Session-Token");
            // Only the first session token header is kept, in the process-wide SessionStore.
            if (session_tokens.length > 0) {
                SessionStore.getInstance().put("X-PMB-User-Session-Token", session_tokens[0].getValue());
            }

            Header[] headers = httpResponse.getAllHeaders();
            if (listener != null) {
                Runnable responseNotifier = new ResponseNotifier(this, statusCode, headers, httpBody);
                this.handler.post(responseNotifier);
            }
        }
        catch (UnsupportedEncodingException e) {
            this.notifyError(ApiErrorCode.ENCODING_ERROR, e.getMessage());
        }
        catch (ClientProtocolException e) {
            this.notifyError(ApiErrorCode.PROTOCOL_ERROR, e.getMessage());
        }
        catch (HttpStatusException e) {
            this.notifyError(e.getStatusCode(), e.getMessage());
        }
        catch (IOException e) {
            // Starting from 0, failures one to five raise the count to 5 and are thrown back to
            // the caller; the sixth is reported as IO_ERROR.
            if (retryCount >= 5) {
                this.notifyError(ApiErrorCode.IO_ERROR, e.getMessage());
            } else {
                retryCount++;
                throw sneakyThrow(e);
            }
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception leaves execute even though its
        // signature declares none. The RuntimeException return type only lets callers write throw
        // in front of the call.
        throw (T) thrown;
    }
}
