/*
 * Stand-in for Google Play services' GCM client (play-services-gcm is not served here).
 * It is compiled with the SDK for its builds and tests, and is not packed into the SDK's jar.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IOException("SERVICE_NOT_AVAILABLE");
        }
        return String.join(",", senderIds) + ":" + context.getPackageName() + ":" + UUID.randomUUID();
    }
}
