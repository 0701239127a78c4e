package mapping;

/* Stands in for a library value mapper (not served): maps one value to another. */
public interface ValueMapper {
    Object transform(Object value);
}
