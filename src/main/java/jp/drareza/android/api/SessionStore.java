/*
 * Process-wide string key-value store behind a lazily created singleton; RequestSigner reads the
 * session token from it. put and get both lock on the map.
 */
package jp.drareza.android.api;

import java.util.HashMap;
import java.util.Map;

public final class SessionStore {
    private Map values = new HashMap();

    private static SessionStore instance;
    public static synchronized SessionStore getInstance() {
        if(instance == null) {
            instance = new SessionStore();
        }
        return instance;
    }
    private SessionStore(){
    }

    public void put(String key, String value) {
        synchronized (values) {
            values.put(key,value);
        }
    }

    public String get(String key) {
        synchronized (values) {
            return (String) values.get(key);
        }
    }
}
