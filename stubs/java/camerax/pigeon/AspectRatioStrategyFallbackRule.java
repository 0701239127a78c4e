package camerax.pigeon;

/* Stands in for the camera plugin's pigeon AspectRatioStrategyFallbackRule enum (not served). */
public enum AspectRatioStrategyFallbackRule {
    AUTO,
    NONE,
    UNKNOWN
}
