/*
 * Plain stand-in for the host messenger app's AndroidUtilities: only the members DeepSeeg calls.
 */
package org.telegram.messenger;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

public class AndroidUtilities {

    public static int dp(float value) {
        if (value == 0) {
            return 0;
        }
        float density = ApplicationLoader.applicationContext != null
                ? ApplicationLoader.applicationContext.getResources().getDisplayMetrics().density : 1f;
        return (int) Math.ceil(density * value);
    }

    public static void runOnUIThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static Typeface bold() {
        // Plain system bold here, not the host app's medium typeface.
        return Typeface.DEFAULT_BOLD;
    }
}
