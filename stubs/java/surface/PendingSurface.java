package surface;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/* Stands in for a CameraX internal pending surface: a future and the completer that completes it. */
public class PendingSurface {
    public CallbackToFutureAdapter.Completer<Void> completer;
    public final ListenableFuture<Void> future = CallbackToFutureAdapter.getFuture(c -> {
        completer = c;
        return "PendingSurface";
    });
}
