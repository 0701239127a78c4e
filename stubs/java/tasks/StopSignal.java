package tasks;

import java.util.concurrent.CountDownLatch;

/* Stands in for a library stop signal: signal() releases whoever waits on it. */
public class StopSignal {
    public final CountDownLatch stopped = new CountDownLatch(1);

    public void signal() {
        stopped.countDown();
    }
}
