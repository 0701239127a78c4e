package camera;

/*
 * Stands in for R8's unboxed-enum helper: an enum kept as an int is its ordinal plus one (0 is
 * null), so ordinal(value) is value - 1. audio.AudioInput.state is stored that way.
 */
public final class EnumInts {
    private EnumInts() {}

    public static int ordinal(int value) {
        return value - 1;
    }
}
