package timing;

import android.util.Rational;

/* Stands in for a library playback-speed setting: the speed as a ratio, or null when none is set. */
public class SpeedConfig {
    public final Rational speed;

    public SpeedConfig(Rational speed) {
        this.speed = speed;
    }
}
