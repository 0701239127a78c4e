package audio;

import java.util.concurrent.Executor;

/* Stands in for camera-video's internal AudioSource as seen by its release task: the source and the executor it runs on. */
public class AudioSourceHandle extends AudioInput {
    public final Executor executor;

    public AudioSourceHandle(Executor executor) {
        this.executor = executor;
    }

    /** Stops sending and moves to RELEASED, after which the source can't start again. */
    public void release() {
        stopSending();
        setState(RELEASED);
    }
}
