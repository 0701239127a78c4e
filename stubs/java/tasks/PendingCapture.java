package tasks;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import com.google.common.util.concurrent.ListenableFuture;

/* Stands in for a CameraX internal pending capture: complete() completes its future. */
public class PendingCapture {
    private CallbackToFutureAdapter.Completer<Void> completer;
    public final ListenableFuture<Void> future = CallbackToFutureAdapter.getFuture(c -> {
        completer = c;
        return "PendingCapture";
    });

    public void complete() {
        completer.set(null);
    }
}
