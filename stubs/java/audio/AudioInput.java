package audio;

/*
 * Stands in for camera-video's internal AudioSource (not public API). Its state is CONFIGURED,
 * STARTED or RELEASED.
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
