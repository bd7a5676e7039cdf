/*
 * Stand-in for the support library's ContextCompat, which Maven Central does not serve in the
 * version the app calls. Only the member the app calls.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Helper for Context features that differ between Android versions.
 */
public class ContextCompat {
    /**
     * Starts a service that is to go to the foreground: startForegroundService from
     * Android 8, startService before.
     *
     * @param context context
     * @param intent service intent
     */
    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
