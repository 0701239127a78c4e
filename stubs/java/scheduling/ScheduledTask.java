package scheduling;

/* Stands in for a CameraX internal scheduled task: the object it was scheduled for. */
public class ScheduledTask {
    public final Object target;

    public ScheduledTask(Object target) {
        this.target = target;
    }
}
