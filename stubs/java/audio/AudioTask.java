package audio;

import androidx.concurrent.futures.CallbackToFutureAdapter;

/*
 * Stands in for camera-video's internal AudioSource release runnable (an R8 kind-dispatch class).
 * Kind 1, the only one used: release the source on its executor, then complete the release future.
 */
public final class AudioTask implements Runnable {
    public final int kind;
    public final AudioSourceHandle source;
    public final CallbackToFutureAdapter.Completer<Object> completer;

    public AudioTask(int kind, AudioSourceHandle source, CallbackToFutureAdapter.Completer<Object> completer) {
        this.kind = kind;
        this.source = source;
        this.completer = completer;
    }

    @Override
    public void run() {
        source.release();
        completer.set(null);
    }
}
