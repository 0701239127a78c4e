package registry;

import android.util.Log;

import com.google.android.play.core.install.InstallStateUpdatedListener;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/*
 * Stands in for app-update's internal listener registry (obfuscated, not usable): the listeners to
 * install-state updates, guarded by the registry itself, and its logger.
 */
public class UpdateListenerRegistry {
    /** Logs a format string with its arguments, as Play Core's logger does. */
    public static final class Logger {
        public void log(String format, Object... args) {
            Log.i("PlayCore", String.format(Locale.US, format, args));
        }
    }

    public final Logger logger = new Logger();
    public final Set<InstallStateUpdatedListener> listeners = new HashSet<>();
}
