@file:JvmName("AttendanceWindowPresenceWorkerKt")

package com.daldazo.hr.attendance

import android.content.Context
import android.location.Location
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
        .addOnSuccessListener { location ->
            result.element = location
            latch.countDown()
        }
        .addOnFailureListener { latch.countDown() }
    latch.await(20, TimeUnit.SECONDS)
    cancellationTokenSource.cancel()
    return result.element
}
