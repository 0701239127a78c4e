package app.device;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/* Stands in for camera-core's CameraRepository internals (private): its lock and the completer of its deinit future. */
public class CameraStore {
    public final Object lock = new Object();
    public CallbackToFutureAdapter.Completer<Object> deinitCompleter;
}
