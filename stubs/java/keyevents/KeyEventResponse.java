package keyevents;

/* Stands in for Flutter's KeyEventChannel response handler (not served): told whether Dart handled the key event. */
public interface KeyEventResponse {
    void onHandled(boolean handled);
}
