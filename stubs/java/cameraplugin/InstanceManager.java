package cameraplugin;

import java.util.HashMap;
import java.util.Map;

/*
 * Stands in for the camera plugin's pigeon instance manager (Flutter plugin, not served): the
 * native objects Dart created, each kept under the identifier Dart gave it. An identifier must be
 * non-negative and can be added only once.
 */
public class InstanceManager {
    private final Map<Long, Object> instances = new HashMap<>();

    public synchronized void addInstance(long identifier, Object instance) {
        if (identifier < 0) {
            throw new IllegalArgumentException("Identifier must be >= 0: " + identifier);
        }
        if (instances.containsKey(identifier)) {
            throw new IllegalArgumentException("Identifier has already been added: " + identifier);
        }
        instances.put(identifier, instance);
    }

    /** What the plugin's codec reads when a message names an instance by its identifier. */
    public synchronized Object getInstance(long identifier) {
        return instances.get(identifier);
    }
}
