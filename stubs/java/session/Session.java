package session;

/* Stands in for a CameraX internal session: its current state. */
public class Session {
    public volatile Object state;

    public Session(Object state) {
        this.state = state;
    }
}
