package camerax.pigeon;

import android.util.Log;

/* Stands in for the camera plugin's error logger (not served). */
public final class Logger {
    private Logger() {}

    public static void logError(String tag, Throwable error) {
        Log.e(tag, error.getClass().getSimpleName() + ", Message: " + error.getMessage(), error);
    }
}
