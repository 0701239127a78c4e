package runtime;

/* Stands in for a holder of a kotlin.Result's raw value (the value, or a Result.Failure). */
public class ResultHolder {
    public final Object value;

    public ResultHolder(Object value) {
        this.value = value;
    }
}
