package app.device;

/* Stands in for a CameraX internal capture session and its controller's stop flags. */
public class CaptureSession {
    public static class Controller {
        public boolean closed;
        public boolean stopRequested;
    }

    public final Controller controller = new Controller();
}
