package app.device;

import androidx.concurrent.futures.CallbackToFutureAdapter;

import broadcast.FetchTask;

/*
 * Stands in for camera-core's internal LiveDataObservable runnable (an R8 kind-dispatch class).
 * Kind 11, the only one used: fetch the value and complete the future with it, or with the failure.
 */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final FetchTask task;
    public final CallbackToFutureAdapter.Completer<Object> completer;

    public TaskRunnable(int kind, FetchTask task, CallbackToFutureAdapter.Completer<Object> completer) {
        this.kind = kind;
        this.task = task;
        this.completer = completer;
    }

    @Override
    public void run() {
        try {
            completer.set(task.fetch());
        } catch (Throwable t) {
            completer.setException(t);
        }
    }
}
