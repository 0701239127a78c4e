package camerax.pigeon;

/* Stands in for the camera plugin's proxy-API host classes whose callbacks only log failures (not served); callers check the type only. */
public interface ErrorSink {
}
