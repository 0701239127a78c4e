package app.device;

import camera.ValueHolder;

/* Stands in for a CameraX internal owner of the live capture session, kept in a holder (empty when none). */
public class SessionHandle {
    public final ValueHolder sessionRef = new ValueHolder(null);
}
