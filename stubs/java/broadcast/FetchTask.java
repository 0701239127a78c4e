package broadcast;

import java.util.concurrent.Callable;

/* Stands in for camera-core's internal LiveDataObservable fetch: reads the current value from its source. */
public class FetchTask {
    private final Callable<Object> source;

    public FetchTask(Callable<Object> source) {
        this.source = source;
    }

    public Object fetch() throws Exception {
        return source.call();
    }
}
