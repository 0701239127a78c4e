package camerax.pigeon;

/* Stands in for the camera plugin's pigeon AspectRatio enum (not served). */
public enum AspectRatio {
    RATIO16TO9,
    RATIO4TO3,
    RATIO_DEFAULT,
    UNKNOWN
}
