package registry;

import java.util.LinkedHashMap;
import java.util.Map;

/* Stands in for a library registry: keyed entries, guarded by lock, each refreshed on request. */
public class Registry {
    public final Object lock = new Object();
    public final Map<Object, Entry> entries = new LinkedHashMap<>();

    public void refresh(Entry entry) {
        entry.reload();
    }
}
