package surface;

import android.view.Surface;

/* Stands in for a CameraX internal surface handle: closing it releases its surface. */
public class SurfaceHandle implements AutoCloseable {
    private final Surface surface;
    public boolean closed;

    public SurfaceHandle(Surface surface) {
        this.surface = surface;
    }

    @Override
    public void close() {
        surface.release();
        closed = true;
    }
}
