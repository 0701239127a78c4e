package com.google.android.gms.internal.base;

import android.os.Process;

import tasks.PriorityTask;

public final class zam extends PriorityTask {
    public zam() {
        // Every instance runs at the background thread priority, which is below the default.
        super(Process.THREAD_PRIORITY_BACKGROUND);
    }
}
