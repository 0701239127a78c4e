package video;

import audio.AudioInput;

/* Stands in for camera-video's internal audio source callback: the audio source it drives. */
public class AudioCallback {
    public final AudioInput audioInput;

    public AudioCallback(AudioInput audioInput) {
        this.audioInput = audioInput;
    }
}
