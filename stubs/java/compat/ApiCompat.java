package compat;

import android.os.Build;

/* Stands in for an API-level outline guard: the notification-channel calls that follow need API 26. */
public final class ApiCompat {
    private ApiCompat() {}

    public static void ensureSupported() {
        if (Build.VERSION.SDK_INT < 26) {
            throw new UnsupportedOperationException("Notification channels need API 26");
        }
    }
}
