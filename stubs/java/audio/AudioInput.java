package audio;

/*
 * Stands in for camera-video's internal AudioSource (not public API). Its state is the ordinal of
 * CONFIGURED, STARTED, RELEASED plus one (1, 2, 3), so callers that compare the raw state (2 =
 * started) and callers that go through camera.EnumInts.ordinal (1 = started) agree.
 */
public class AudioInput {
    public static final int CONFIGURED = 1;
    public static final int STARTED = 2;
    public static final int RELEASED = 3;

    public int state = CONFIGURED;
    /** Whether a consumer has asked for audio, whether or not it is being sent yet. */
    public boolean sendRequested;
    public boolean sending;

    public void setState(int state) {
        this.state = state;
    }

    public void startSending() {
        sending = true;
    }

    public void stopSending() {
        sending = false;
    }
}
