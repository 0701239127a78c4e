package camera;

/* Stands in for CameraX's internal camera state callback: it belongs to one camera. */
public class CameraStateCallback {
    public final CameraController camera;

    public CameraStateCallback(CameraController camera) {
        this.camera = camera;
    }
}
