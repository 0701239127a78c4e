package processing;

/*
 * Stands in for a CameraX internal frame buffer that closes in two steps: close is requested,
 * and the buffer is released once that is so and no user holds it.
 */
public class FrameBuffer {
    public boolean closeRequested;
    public int holders;
    public boolean released;

    public void tryRelease() {
        if (closeRequested && holders == 0) {
            released = true;
        }
    }
}
