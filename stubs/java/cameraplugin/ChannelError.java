package cameraplugin;

/* Stands in for the camera plugin's pigeon FlutterError (not served): an error with a code, a message and details for Dart. */
public class ChannelError extends RuntimeException {
    public final String code;
    public final Object details;

    public ChannelError(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
