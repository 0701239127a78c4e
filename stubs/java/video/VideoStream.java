package video;

import java.util.function.Supplier;

/* Stands in for camera-video's internal video stream state: update() reads the current state from its source. */
public class VideoStream {
    private final Supplier<Object> source;
    public Object current;

    public VideoStream(Supplier<Object> source) {
        this.source = source;
    }

    public void update() {
        current = source.get();
    }
}
