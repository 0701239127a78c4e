package output;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/* Stands in for camera-core's internal SurfaceEdge.SettableSurface: the completer of its settable future. */
public class SettableResult {
    public CallbackToFutureAdapter.Completer<Object> completer;
}
