package recording;

/* Stands in for camera-video's internal video encoder: it can be paused and resumed. */
public class VideoEncoder {
    public boolean paused;

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
