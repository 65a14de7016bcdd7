/*
 * Sends one request using its own HTTP client, retrying on IOException for up to five attempts in
 * total with a three-second pause after each failure. The first call that returns breaks out of
 * the attempts. Afterwards any IOException that was caught is rethrown into the outer handler,
 * which only logs it, and the client is then shut down.
 */
package jp.drareza.android.net;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public final class RequestRetryTask implements Runnable {

    private final AbstractHttpClient httpClient;
    private final QueuedRequest request;

    public RequestRetryTask(QueuedRequest req) {
        request = req;

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSocketBufferSize(params, 4096);
        HttpConnectionParams.setSoTimeout(params, 10000);
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        httpClient = new DefaultHttpClient(params);
    }

    @Override
    public final void run() {
        try {
            IOException error = null;
            for (int i = 0; i < 5; i++) {
                try {
                    request.execute(httpClient);
                    break;
                } catch (IOException e) {
                    error = e;
                    try {
                        // Five failures spend about 15 seconds sleeping in total, on top of
                        // connect and read timeouts of up to 10 seconds each per attempt.
                        Thread.sleep(3000L);
                    } catch (InterruptedException e2) {
                    }
                }
            }

            if (error != null) {
                throw error;
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Exception:" + e.getClass().getName());
            Log.e(getClass().getSimpleName(), "Exception:" + e.getMessage());
        }
        httpClient.getConnectionManager().shutdown();
    }
}
