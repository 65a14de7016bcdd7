/*
 * A request run against a supplied Apache HTTP client, identified by a queue id.
 */
package jp.drareza.android.net;

import java.io.IOException;

import org.apache.http.impl.client.AbstractHttpClient;

public interface QueuedRequest {

    void execute(AbstractHttpClient httpClient) throws IOException;

    int getQueueId();
}
