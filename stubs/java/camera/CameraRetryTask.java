package camera;

/* Stands in for CameraX's internal scheduled camera reopen task: it belongs to one camera. */
public class CameraRetryTask {
    public final CameraController camera;

    public CameraRetryTask(CameraController camera) {
        this.camera = camera;
    }
}
