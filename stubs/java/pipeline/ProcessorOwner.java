package pipeline;

import java.util.Map;

/* Stands in for a CameraX internal owner of surface processors (null when it has none). */
public class ProcessorOwner {
    public Map<?, ?> processors;
}
