package com.daldazo.hr.attendance

import android.location.Location
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

// Location result handler shared by the attendance workers; branch selects the receiving worker.
class LocationCallback(
    val locationRef: Ref.ObjectRef<Location?>,
    val latch: CountDownLatch,
    val branch: Int,
) : AttendanceCallback {
    /**
     * Only branch 0 uses storeLocationResult; every other value goes to the watchdog worker, and
     * the helper's return value is passed straight through.
     */
    override fun invoke(location: Location?): Any? =
        when (branch) {
            0 -> storeLocationResult(locationRef, latch, location)
            else -> AutoAttendanceWatchdogWorker.storeLocationAndRelease(locationRef, latch, location)
        }
}
