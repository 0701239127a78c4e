package app.device;

import androidx.camera.core.ImageCaptureException;

/* Stands in for camera-core's package-private TakePictureManager.CaptureError: the failed request's id and why. */
public class CaptureFailure {
    public final int requestId;
    public final ImageCaptureException error;

    public CaptureFailure(int requestId, ImageCaptureException error) {
        this.requestId = requestId;
        this.error = error;
    }
}
