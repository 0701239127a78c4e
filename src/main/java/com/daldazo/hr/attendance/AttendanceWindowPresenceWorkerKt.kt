@file:JvmName("AttendanceWindowPresenceWorkerKt")

package com.daldazo.hr.attendance

import android.content.Context
import android.location.Location
import app.device.MultiCallbackHandler
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

// Blocks for up to twenty seconds waiting for a single high-accuracy fix; null when none arrived.
fun currentHighAccuracyLocation(context: Context): Location? {
    val latch = CountDownLatch(1)
    val result = Ref.ObjectRef<Location?>()
    val cancellationTokenSource = CancellationTokenSource()
    LocationServices.getFusedLocationProviderClient(context.applicationContext)
        .getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        )
        .addOnSuccessListener(MultiCallbackHandler(19, LocationCallback(result, latch, 0)))
        .addOnFailureListener(LatchFailureListener(latch, 0))
    latch.await(20, TimeUnit.SECONDS)
    cancellationTokenSource.cancel()
    return result.element
}

// The fix handler of the presence worker; a success may carry no fix at all, hence Location?.
typealias AttendanceCallback = (Location?) -> Any?

// Success listener body: keep the fix (null when none was available) and release the waiting worker.
fun storeLocationResult(result: Ref.ObjectRef<Location?>, latch: CountDownLatch, location: Location?) {
    result.element = location
    latch.countDown()
}

// Failure listener body: release the waiting worker, which then sees no fix.
fun countDownOnFailure(latch: CountDownLatch, e: Exception) {
    latch.countDown()
}

// Success listener adapter: hands the task result to the fix handler.
fun onPresenceResult(cb: AttendanceCallback, result: Any?) {
    cb(result as Location?)
}
