package ui;

import java.util.function.Consumer;

/* Stands in for a library pending UI update: a value to hand to its target when applied. */
public class PendingUpdate {
    private final Consumer<Object> target;
    private final Object value;

    public PendingUpdate(Consumer<Object> target, Object value) {
        this.target = target;
        this.value = value;
    }

    public void apply() {
        target.accept(value);
    }
}
