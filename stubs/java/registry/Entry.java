package registry;

import java.util.function.Supplier;

/* Stands in for a library registry entry: a value reloaded from its loader on each refresh. */
public class Entry {
    private final Supplier<Object> loader;
    public Object value;

    public Entry(Supplier<Object> loader) {
        this.loader = loader;
    }

    void reload() {
        value = loader.get();
    }
}
