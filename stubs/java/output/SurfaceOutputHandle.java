package output;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/* Stands in for camera-core's internal SurfaceOutputImpl: the completer of its close future. */
public class SurfaceOutputHandle {
    public CallbackToFutureAdapter.Completer<Object> closeCompleter;
}
