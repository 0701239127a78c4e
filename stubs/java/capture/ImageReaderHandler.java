package capture;

import androidx.camera.core.ImageProxy;

import java.util.function.Consumer;

import app.device.CaptureFailure;

/*
 * Stands in for camera-core's internal CaptureNode (package-private): images go on to its image
 * consumer; a failure ends the pending request and goes to its error consumer.
 */
public class ImageReaderHandler {
    public Object pendingRequest;
    private final Consumer<ImageProxy> images;
    private final Consumer<CaptureFailure> errors;

    public ImageReaderHandler(Consumer<ImageProxy> images, Consumer<CaptureFailure> errors) {
        this.images = images;
        this.errors = errors;
    }

    public void onImage(ImageProxy image) {
        images.accept(image);
    }

    public void onError(CaptureFailure failure) {
        pendingRequest = null;
        errors.accept(failure);
    }
}
