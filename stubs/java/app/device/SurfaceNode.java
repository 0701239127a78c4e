package app.device;

import java.util.Map;

/* Stands in for a CameraX internal surface-processing node and its processors (null when it has none). */
public class SurfaceNode {
    public Map<?, ?> processors;
}
