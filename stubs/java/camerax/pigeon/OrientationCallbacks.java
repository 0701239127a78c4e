package camerax.pigeon;

/* Stands in for the camera plugin's device-orientation manager (not served); callers check the type only. */
public interface OrientationCallbacks {
}
