package camera;

/* Stands in for a CameraX internal holder of a nullable value (an atomic-reference-like box). */
public class ValueHolder {
    public volatile Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
