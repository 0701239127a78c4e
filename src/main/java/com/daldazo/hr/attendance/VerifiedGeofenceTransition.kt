/*
 * Pairs a transition action and event id with its work assignment.
 */
package com.daldazo.hr.attendance

data class VerifiedGeofenceTransition(
    val action: String,
    val assignment: WorkAssignment,
    val eventId: String,
)
