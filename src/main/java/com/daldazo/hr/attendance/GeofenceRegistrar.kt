/*
 * Keeps one set of Play services geofences, with one circle per work assignment, all delivered
 * through a single broadcast PendingIntent to GeofenceTransitionReceiver. register replaces the
 * whole set: it removes everything tied to that PendingIntent and then adds the new request, so
 * repeated calls do not pile up fences. Request ids carry a fixed prefix, which assignmentId
 * strips to map a transition back to its assignment.
 */
package com.daldazo.hr.attendance

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Task

object GeofenceRegistrar {
    private const val PREFIX = "daldazo_work_"

    fun register(
        context: Context,
        assignments: List<WorkAssignment>,
    ): Task<Void> {
        // Throws instead of returning a failed Task. registerStored checks the permission first
        // and returns null instead.
        if (!hasLocationPermission(context)) {
            throw SecurityException("Location permission is required for geofencing")
        }
        // Only the first 20 assignments are registered as fences.
        val bounded = assignments.take(20)
        val geofences = bounded
            .map { assignment ->
                Geofence.Builder()
                    .setRequestId(PREFIX + assignment.id)
                    .setCircularRegion(
                        assignment.latitude,
                        assignment.longitude,
                        assignment.monitoringRadius.toFloat(),
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(
                        Geofence.GEOFENCE_TRANSITION_ENTER or
                            Geofence.GEOFENCE_TRANSITION_EXIT or
                            Geofence.GEOFENCE_TRANSITION_DWELL,
                    )
                    .setLoiteringDelay(60_000)
                    .setNotificationResponsiveness(60_000)
                    .build()
            }
        val request = GeofencingRequest.Builder()
            .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
            .addGeofences(geofences)
            .build()
        val client = client(context)
        val pending = pendingIntent(context)
        // continueWithTask runs the add after the removal finishes, even if the removal failed.
        return client.removeGeofences(pending).continueWithTask {
            client.addGeofences(request, pending)
        }
    }

    fun registerStored(context: Context): Task<Void>? {
        val assignments = GeofenceRepository.assignments(context)
        if (assignments.isEmpty() || !hasLocationPermission(context)) {
            return null
        }
        return register(context, assignments)
    }

    fun removeAll(context: Context): Task<Void> =
        client(context).removeGeofences(pendingIntent(context))

    /**
     * Returns null for request ids whose remainder after the prefix is not an integer, e.g.
     * "daldazo_work_12" gives 12.
     */
    fun assignmentId(requestId: String): Int? =
        requestId.removePrefix(PREFIX).toIntOrNull()

    private fun client(context: Context): GeofencingClient =
        LocationServices.getGeofencingClient(context.applicationContext)

    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, GeofenceTransitionReceiver::class.java)
        // The fixed request code 8091 and the same Intent resolve to one PendingIntent on every
        // call, so removal matches fences added earlier. FLAG_MUTABLE lets Play services add the
        // event extras.
        return PendingIntent.getBroadcast(
            context,
            8_091,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
    }

    private fun hasLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
}
