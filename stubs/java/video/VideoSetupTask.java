package video;

import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.impl.Timebase;

import recording.Recorder;
import recording.VideoEncoder;

/*
 * Stands in for camera-video's internal Recorder.SetupVideoTask: the retry state of setting up the
 * video encoder for a surface request. setupVideo gives the recorder a new encoder for the request.
 */
public class VideoSetupTask {
    public final Recorder recorder;
    public SurfaceRequest surfaceRequest;
    public Timebase timebase;
    public int retryCount;
    public boolean cancelled;

    public VideoSetupTask(Recorder recorder, SurfaceRequest surfaceRequest, Timebase timebase) {
        this.recorder = recorder;
        this.surfaceRequest = surfaceRequest;
        this.timebase = timebase;
    }

    public void setupVideo(SurfaceRequest request, Timebase timebase) {
        surfaceRequest = request;
        this.timebase = timebase;
        recorder.encoder = new VideoEncoder();
    }
}
