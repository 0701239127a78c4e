package recording;

import androidx.camera.core.impl.utils.futures.Futures;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/*
 * Stands in for camera-video's Recorder internals (the real ones are private): its video encoder
 * (null until set up), resuming through it, releasing it, and the sequential executor its work runs on.
 */
public class Recorder {
    public VideoEncoder encoder;
    public final Executor sequentialExecutor;

    public Recorder(Executor sequentialExecutor) {
        this.sequentialExecutor = sequentialExecutor;
    }

    public void resume() {
        if (encoder != null) {
            encoder.resume();
        }
    }

    /** The encoder is dropped at once, so the returned future is already complete. */
    public ListenableFuture<Void> releaseVideoEncoder() {
        encoder = null;
        return Futures.immediateFuture(null);
    }
}
