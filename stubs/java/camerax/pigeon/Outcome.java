package camerax.pigeon;

import kotlin.Result;

/*
 * Stands in for kotlin.Result as Java sees it (its box and isFailure members can't be named from
 * Java source): the raw value of a Result, failed when it holds a Result.Failure, whose exception
 * is then the error.
 */
public final class Outcome {
    public final Object value;
    public final boolean failed;
    public final Throwable error;

    public Outcome(Object value) {
        this.value = value;
        this.failed = value instanceof Result.Failure;
        this.error = failed ? ((Result.Failure) value).exception : null;
    }
}
