package app.camera;

import java.util.function.Consumer;

/* Stands in for a CameraX internal stream processor: the object it must be bound to (guard) and where processed items go. */
public class StreamProcessor {
    public final Object guard;
    private final Consumer<Object> sink;

    public StreamProcessor(Object guard, Consumer<Object> sink) {
        this.guard = guard;
        this.sink = sink;
    }

    public void process(Object item) {
        sink.accept(item);
    }
}
