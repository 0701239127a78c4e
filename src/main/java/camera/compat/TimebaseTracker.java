package camera.compat;

import camera.ClockSource;

import messages.Reply;

import androidx.camera.video.internal.compat.quirk.CameraUseInconsistentTimebaseQuirk;

public final class TimebaseTracker {
    public ClockSource pendingTimebase;
    public final ClockSource timebase;
    /**
     * -1 means no timestamp has been recorded yet. pendingTimebase likewise starts null.
     */
    public long lastTimestamp = -1;
    public final Reply source;
    public final CameraUseInconsistentTimebaseQuirk quirk;

    public TimebaseTracker(Reply reply, ClockSource clockSource, CameraUseInconsistentTimebaseQuirk cameraUseInconsistentTimebaseQuirk) {
        this.source = reply;
        this.timebase = clockSource;
        this.quirk = cameraUseInconsistentTimebaseQuirk;
    }
}
