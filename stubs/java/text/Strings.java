package text;

/* Stands in for a library string helper: the prefix followed by the number (note the argument order). */
public final class Strings {
    private Strings() {}

    public static String format(int value, String prefix) {
        return prefix + value;
    }
}
