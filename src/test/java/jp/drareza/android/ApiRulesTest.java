package jp.drareza.android;

import static jp.drareza.example.ExampleLauncher.string;
import static jp.drareza.example.ExampleLauncher.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import java.security.InvalidParameterException;
import java.util.HashMap;

import jp.drareza.android.api.ApiErrorCode;
import jp.drareza.android.api.ApiResponseHandler;
import jp.drareza.android.api.ApiUtils;
import jp.drareza.android.api.AppPreferences;
import jp.drareza.android.api.HttpMethod;
import jp.drareza.android.api.RequestSigner;
import jp.drareza.android.api.SessionStore;
import jp.drareza.android.net.RequestBuilder;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.json.JSONObject;
import org.junit.Test;

public class ApiRulesTest extends AppTestCase {

    /** Keeps what reached onError. */
    private class ErrorRecorder extends ApiResponseHandler {
        /**
         * Stays null until onError runs, so a test can poll it for non-null.
         */
        String error;

        ErrorRecorder() {
            // Uses the test's app, which AppTestCase sets before each test, so an ErrorRecorder
            // can only be made inside a test method.
            super(new AppPreferences(app));
        }

        @Override
        public void onError(int code, String message) {
            // Joins the code and message with one space: code 404 and message "not found" give
            // "404 not found".
            error = code + " " + message;
        }
    }

    @Test
    public void fillPathParamsTakesEachParameterFromThePayload() throws Exception {
        JSONObject payload = new JSONObject().put("userId", "u1").put("deviceId", "d1").put("lang", "en");
        // Each :name is replaced by the payload's value and that key is removed from the payload,
        // so ":userId" becomes "u1" and only lang is left afterwards.
        assertEquals("/user/u1/device/d1", ApiUtils.fillPathParams("/user/:userId/device/:deviceId", payload));
        assertEquals("{\"lang\":\"en\"}", payload.toString());
        // A placeholder whose key the payload lacks throws instead of leaving the placeholder in
        // the path.
        assertThrows(InvalidParameterException.class,
                () -> ApiUtils.fillPathParams("/user/:userId", new JSONObject().put("deviceId", "d1")));
    }

    @Test
    public void httpMethodFromStringIgnoresCase() {
        assertEquals(HttpMethod.PUT, HttpMethod.fromString("put"));
        assertEquals(HttpMethod.DELETE, HttpMethod.fromString("DELETE"));
        // A name outside the enum gives null rather than an exception.
        assertNull(HttpMethod.fromString("PATCH"));
    }

    @Test
    public void deviceTokenIsAlreadyRegisteredOnlyWithTheSameTokenAndBothIds() {
        AppPreferences storage = new AppPreferences(app);
        // With no stored token the check fails but still stores the token, as the next line
        // confirms.
        assertFalse(storage.checkAndUpdateDeviceToken("t1"));
        assertEquals("t1", storage.getDeviceToken());
        storage.putString("userId", "u1");
        // A userId alone is not enough; the same token counts as registered only once a device id
        // is stored too.
        assertFalse(storage.checkAndUpdateDeviceToken("t1"));
        storage.setDeviceId("d1");
        assertTrue(storage.checkAndUpdateDeviceToken("t1"));
        // A different token fails the check and replaces the stored one, even though both ids are
        // stored.
        assertFalse(storage.checkAndUpdateDeviceToken("t2"));
        assertEquals("t2", storage.getDeviceToken());
    }

    @Test
    public void appPropertiesChangeWithVersionCodeOrName() {
        AppPreferences storage = new AppPreferences(app);
        // With nothing saved yet, any properties count as changed.
        assertTrue(storage.isAppPropertiesChanged(3, "1.2"));
        storage.saveAppProperties(3, "1.2");
        assertFalse(storage.isAppPropertiesChanged(3, "1.2"));
        // Changing either the version code or the version name alone is enough to count as
        // changed.
        assertTrue(storage.isAppPropertiesChanged(4, "1.2"));
        assertTrue(storage.isAppPropertiesChanged(3, "1.3"));
    }

    @Test
    public void requestSignatureAndResponseCheck() {
        // The session token sits in the shared SessionStore singleton, and sign places it just
        // before the path in the string it signs.
        SessionStore.getInstance().put("X-PMB-User-Session-Token", "session-1");
        HttpPut request = new HttpPut("https://api.acme.example/v1/user/u1?a=b");
        request.setHeader("Host", "api.acme.example");
        request.setHeader("Content-Type", "application/json");
        request.setHeader("Content-MD5", "0123");
        RequestSigner signer = new RequestSigner("key", "secret");
        signer.sign(request);

        // The timestamp is read back from the header because sign makes it up itself.
        String timestamp = request.getFirstHeader("X-PMB-TimeStamp").getValue();
        // The string to sign is the method, Host, Content-MD5, Content-Type, "sha256", "2", the
        // timestamp and the session token, each followed by a newline, then the path with its
        // query.
        String signature = ApiUtils.hmacBase64("PUT\napi.acme.example\n0123\napplication/json\nsha256\n2\n"
                + timestamp + "\nsession-1\n/v1/user/u1?a=b", "secret");
        assertEquals("Acme key:" + signature, request.getFirstHeader("Authorization").getValue());

        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setHeader("Content-Type", "application/json");
        response.setHeader("X-PMB-TimeStamp", "1700000000");
        String body = "{\"result\":{}}";
        // The response signature covers the status, the MD5 of the body, the content type, the
        // request's signature and the response timestamp, joined by newlines.
        response.setHeader("X-PMB-Signature", ApiUtils.hmacBase64("200\n" + ApiResponseHandler.md5(body)
                + "\napplication/json\n" + signature + "\n1700000000", "secret"));
        assertTrue(signer.verify(response, body));
        // Another body gives another MD5, so the same signature header no longer matches.
        assertFalse(signer.verify(response, "{\"result\":{\"x\":1}}"));
        response.setHeader("X-PMB-Signature", "wrong");
        assertFalse(signer.verify(response, body));
    }

    @Test
    public void answersWithoutAResultReachOnError() throws Exception {
        // a 4xx from the backend reaches onError with its status and error_message
        RequestBuilder builder = new RequestBuilder(string(app, "drareza_api_key"), string(app, "drareza_secret_key"),
                app, new Handler(Looper.getMainLooper()));
        builder.setPath("/user/nobody");
        builder.setMethod(HttpMethod.PUT);
        builder.setBody("{}");
        builder.setHeaders(new HashMap());
        ErrorRecorder notFound = new ErrorRecorder();
        builder.createRequest(notFound).execute(new DefaultHttpClient());
        // The callback is posted to the main-looper Handler, so the loop has to idle that looper
        // before the callback can run.
        waitFor(() -> notFound.error != null);
        assertEquals("404 not found", notFound.error);

        // a body without a JSON result
        for (String body : new String[]{"{}", "not json"}) {
            ErrorRecorder invalid = new ErrorRecorder();
            // handleSuccess is called directly with status 200; a body without a result key and a
            // body that is not JSON both go to onError with INVALID_JSON_RESPONSE.
            invalid.handleSuccess(200, new Header[0], body);
            assertTrue(invalid.error.startsWith(ApiErrorCode.INVALID_JSON_RESPONSE + " "));
        }
    }
}
