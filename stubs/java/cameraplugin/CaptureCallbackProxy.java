package cameraplugin;

import android.hardware.camera2.CameraCaptureSession;

/* Stands in for the camera plugin's capture-callback proxy (not served): a camera2 capture callback created for a proxy API. */
public class CaptureCallbackProxy extends CameraCaptureSession.CaptureCallback {
    public final ProxyApi api;

    public CaptureCallbackProxy(ProxyApi api) {
        this.api = api;
    }
}
