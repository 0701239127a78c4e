package background;

/* Stands in for a library's background task (not served): a body that runTask runs. */
public class BackgroundTask {
    private final Runnable body;

    public BackgroundTask(Runnable body) {
        this.body = body;
    }

    public static void runTask(BackgroundTask task) {
        task.body.run();
    }
}
