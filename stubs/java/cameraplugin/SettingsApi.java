package cameraplugin;

import androidx.camera.core.resolutionselector.AspectRatioStrategy;

/* Stands in for the camera plugin's pigeon API for aspect-ratio strategies (not served): a strategy Dart creates is kept under its identifier. */
public class SettingsApi {
    private final InstanceManager instanceManager;

    public SettingsApi(InstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    public void setAspectRatioStrategy(long identifier, AspectRatioStrategy strategy) {
        instanceManager.addInstance(identifier, strategy);
    }
}
