package owners;

/* Stands in for a library type that owns tasks; the caller only checks the type. */
public interface TaskOwner {
}
