/*
 * Describes an HTTP request as a path, a method, a string payload and a header map.
 */
package jp.drareza.android.net;

import java.util.Map;

import jp.drareza.android.api.HttpMethod;

public interface RequestSpec {

    String getPath();

    HttpMethod getMethod();

    String getPayload();

    Map getHeaders();
}
