package surface;

/*
 * Stands in for CameraX's internal SurfaceOutputImpl close: close is requested, and the output is
 * released once that is so and no user holds its surface.
 */
public class SurfaceOutput {
    public boolean closeRequested;
    public int holders;
    public boolean released;

    public void tryRelease() {
        if (closeRequested && holders == 0) {
            released = true;
        }
    }
}
