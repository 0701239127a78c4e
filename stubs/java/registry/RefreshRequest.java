package registry;

/*
 * Stands in for a library request to refresh registry entries: the given keys, or all entries
 * when keys is null, after a preparation step that runs first.
 */
public class RefreshRequest {
    public final Registry registry;
    public final Iterable<Object> keys;
    private final Runnable preparation;

    public RefreshRequest(Registry registry, Iterable<Object> keys, Runnable preparation) {
        this.registry = registry;
        this.keys = keys;
        this.preparation = preparation;
    }

    public void prepare() {
        preparation.run();
    }
}
