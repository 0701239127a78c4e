/*
 * A Play services failure listener that passes the exception and the latch to one of two static
 * handlers. The selector picks the handler: 0 goes to the presence worker, and any other value
 * goes to the watchdog worker.
 */
package com.daldazo.hr.attendance;

import com.google.android.gms.tasks.OnFailureListener;

import java.util.concurrent.CountDownLatch;

public final class LatchFailureListener implements OnFailureListener {
    public final int selector;
    public final CountDownLatch latch;

    public LatchFailureListener(CountDownLatch latch, int selector) {
        this.selector = selector;
        this.latch = latch;
    }

    @Override
    public final void onFailure(Exception e) {
        switch (selector) {
            case 0:
                AttendanceWindowPresenceWorkerKt.countDownOnFailure(latch, e);
                break;
            // Every selector value other than 0, including negative ones, lands here.
            default:
                AutoAttendanceWatchdogWorker.countDownOnError(latch, e);
                break;
        }
    }
}
