package camera;

/*
 * Stands in for CameraX's internal camera implementation (Camera2CameraImpl, not public): its
 * numeric state, and the requests to open the camera device. No device is opened here; each
 * request is counted.
 */
public class CameraController {
    public int state;
    public int openRequests;
    /** Whether the last open came from a scheduled reopen. */
    public boolean lastOpenScheduled;

    public CameraController(int state) {
        this.state = state;
    }

    public void openCameraDevice(boolean fromScheduledReopen) {
        openRequests++;
        lastOpenScheduled = fromScheduledReopen;
    }

    public void reopen() {
        openCameraDevice(true);
    }
}
