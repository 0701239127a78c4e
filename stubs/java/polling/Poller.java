package polling;

import java.util.Queue;
import java.util.function.Consumer;

/* Stands in for a library poller: each poll takes the next queued item, if any, to its handler. */
public class Poller {
    private final Queue<Object> queue;
    private final Consumer<Object> handler;

    public Poller(Queue<Object> queue, Consumer<Object> handler) {
        this.queue = queue;
        this.handler = handler;
    }

    public void poll() {
        Object item = queue.poll();
        if (item != null) {
            handler.accept(item);
        }
    }
}
