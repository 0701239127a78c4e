package tasks;

import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Timebase;

import video.VideoSetupTask;

/*
 * Stands in for camera-video's internal Recorder runnable (an R8 kind-dispatch class). Kind 4, the
 * only one used: continue the video setup with the given request and timebase.
 */
public final class IndexedTask implements Runnable {
    public final VideoSetupTask task;
    public final SurfaceRequest request;
    public final Timebase timebase;
    public final int kind;

    public IndexedTask(VideoSetupTask task, SurfaceRequest request, Timebase timebase, int kind) {
        this.task = task;
        this.request = request;
        this.timebase = timebase;
        this.kind = kind;
    }

    @Override
    public void run() {
        task.setupVideo(request, timebase);
    }
}
