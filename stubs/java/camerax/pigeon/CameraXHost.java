package camerax.pigeon;

import cameraplugin.ProxyApiRegistrar;

/* Stands in for the camera plugin's host (not served): its binding to the pigeon proxy APIs. */
public class CameraXHost {
    public final ProxyApiRegistrar binding;

    public CameraXHost(ProxyApiRegistrar binding) {
        this.binding = binding;
    }
}
