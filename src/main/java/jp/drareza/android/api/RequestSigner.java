/*
 * Signs outgoing requests with an HMAC over method, host, selected headers and path, and checks
 * the server's signature on responses. sign stamps headers, sets Authorization and keeps the
 * signature in a field. verify folds that stored signature into the expected response signature.
 * So verify must follow sign on the same instance for the request being answered; overlapping
 * requests on one instance would mix signatures.
 */
package jp.drareza.android.api;

import java.net.URI;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;

public final class RequestSigner {

    private final String secretKey;

    private final String appId;

    /**
     * Values of the headers present are appended in this order. Absent ones add nothing, not even
     * a blank line.
     */
    private static final String[] SIGNED_HEADERS = new String[]{
            "Content-MD5",
            "Content-Type",
            "X-PMB-Signature-Method",
            "X-PMB-Signature-Version",
            "X-PMB-TimeStamp",
            "X-PMB-User-Session-Token"
    };

    private static final String[] CONTENT_HEADERS = new String[]{
            "Content-Type"
    };

    private String signature;

    public RequestSigner(String appId, String secretKey) {

        this.secretKey = secretKey;
        this.appId = appId;
    }

    public void sign(HttpRequestBase request) {

        request.setHeader("X-PMB-Signature-Method", "sha256");
        request.setHeader("X-PMB-Signature-Version", "2");
        // Whole seconds since the epoch.
        request.setHeader("X-PMB-TimeStamp", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())));
        // The token is signed only when the shared session store holds a non-empty one.
        String session_token = SessionStore.getInstance().get("X-PMB-User-Session-Token");
        if (session_token != null && !session_token.isEmpty()) {
            request.setHeader("X-PMB-User-Session-Token", session_token);
        }

        StringBuilder sb = new StringBuilder();
        URI uri = request.getURI();
        String query = uri.getQuery();
        sb.append(request.getMethod());
        sb.append("\n");
        // The request must already carry a Host header, or indexing the empty array throws.
        sb.append(request.getHeaders("Host")[0].getValue());
        sb.append("\n");
        int size = SIGNED_HEADERS.length;
        for (int i = 0; i < size; i++) {
            Header[] headers = request.getHeaders(SIGNED_HEADERS[i]);
            if (headers.length > 0) {
                sb.append(headers[0].getValue());
                sb.append("\n");
            }
        }
        // For a GET on /ping with no Content-MD5, Content-Type or session, the string is
        // "GET\n<host>\nsha256\n2\n<seconds>\n/ping".
        sb.append(uri.getPath());
        if (query != null && !query.isEmpty()) {
            sb.append(String.format("?%s", query));
        }

        this.signature = ApiUtils.hmacBase64(sb.toString(), this.secretKey);
        request.setHeader("Authorization", String.format("Acme %s:%s", this.appId, this.signature));
    }

    /**
     * The string hashed is: status code, body MD5 (empty if hashing throws), Content-Type if
     * present, the request signature, then timestamp and optional session token. With no timestamp
     * header the method returns "".
     */
    private String computeResponseSignature(HttpResponse httpResponse, String body) {
        Header[] session_tokens = httpResponse.getHeaders("X-PMB-User-Session-Token");
        Header[] timestamps = httpResponse.getHeaders("X-PMB-TimeStamp");

        String contentMd5 = "";
        try {
            contentMd5 = ApiResponseHandler.md5(body);
        }
        catch(Exception e) {
            // ignore error
        }

        String statusCode = String.valueOf(httpResponse.getStatusLine().getStatusCode());
        StringBuilder sb = new StringBuilder();
        sb.append(statusCode);
        sb.append("\n");
        sb.append(contentMd5);
        sb.append("\n");
        for (int i = 0, size = CONTENT_HEADERS.length; i < size; i++) {
            Header[] headers = httpResponse.getHeaders(CONTENT_HEADERS[i]);
            if (headers.length > 0) {
                sb.append(headers[0].getValue());
                sb.append("\n");
            }
        }
        sb.append(this.signature);
        sb.append("\n");
        if (timestamps.length > 0) {
            sb.append(timestamps[0].getValue());
            if (session_tokens.length > 0) {
                sb.append("\n");
                sb.append(session_tokens[0].getValue());
            }
            return ApiUtils.hmacBase64(sb.toString(), this.secretKey);
        } else {
            return "";
        }
    }

    /**
     * Returns false when X-PMB-Signature is absent; otherwise the header must equal the recomputed
     * value exactly.
     */
    public boolean verify(HttpResponse httpResponse, String body) {
        Header[] headers = httpResponse.getHeaders("X-PMB-Signature");
        String signature1 = this.computeResponseSignature(httpResponse, body);
        if (headers.length > 0) {
            String signature2 = headers[0].getValue();
            return signature1.equals(signature2);
        } else {
            return false;
        }
    }

}
