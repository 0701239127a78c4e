/*
 * Groups a time source, a target timebase and the inconsistent-timebase quirk with two mutable
 * fields, pendingTimebase and lastTimestamp, which other code updates. The class has no methods of
 * its own.
 */
package camera.compat;

import androidx.camera.core.impl.Timebase;
import androidx.camera.video.internal.encoder.TimeProvider;
import androidx.camera.video.internal.compat.quirk.CameraUseInconsistentTimebaseQuirk;

public final class TimebaseTracker {
    public Timebase pendingTimebase;
    public final Timebase timebase;
    /**
     * Starts at -1 before any timestamp is stored.
     */
    public long lastTimestamp = -1;
    public final TimeProvider source;
    public final CameraUseInconsistentTimebaseQuirk quirk;

    public TimebaseTracker(TimeProvider source, Timebase timebase, CameraUseInconsistentTimebaseQuirk quirk) {
        this.source = source;
        this.timebase = timebase;
        this.quirk = quirk;
    }
}
