package cameraplugin;

/* Stands in for the camera plugin's reference to a Dart-side instance (not served): its identifier. */
public class InstanceHandle {
    public final long identifier;

    public InstanceHandle(long identifier) {
        this.identifier = identifier;
    }
}
