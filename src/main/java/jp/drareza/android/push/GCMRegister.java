/*
 * Static checks for GCM registration. One rejects devices below API level 8, one requires the
 * manifest to declare the package name plus ".permission.C2D_MESSAGE", and one reports whether the
 * Play services package is installed.
 */
package jp.drareza.android.push;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class GCMRegister {

    private GCMRegister() {
    }

    /**
     * GCMが使えない端末(API Level 8未満)なら例外
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * マニフェストに<パッケージ名>.permission.C2D_MESSAGEが宣言されていなければ例外
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            // Only existence matters, so the returned info is ignored. A missing permission
            // becomes an unchecked IllegalStateException.
            context.getPackageManager().getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * Google Play servicesがインストールされていればtrue
     */
    public static boolean isSupportPlayServices(Activity activity) {
        try {
            // Looks the package up by name only, so any installed version counts as present.
            activity.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
