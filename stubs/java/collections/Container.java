package collections;

import java.util.ArrayList;

/* Stands in for the library collection whose elements are printed; any list of elements. */
public class Container<E> extends ArrayList<E> {
}
