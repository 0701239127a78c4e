/*
 * Describes one work site by id, name, centre coordinates and radius, and serialises it to JSON.
 */
package com.daldazo.hr.attendance

import org.json.JSONException
import org.json.JSONObject

data class WorkAssignment(
    val id: Int,
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
) {
    // Radius used for monitoring never goes below 100.
    val monitoringRadius: Double
        get() = radius.coerceAtLeast(100.0)

    /**
     * Writes the raw radius rather than monitoringRadius. JSONObject.put throws JSONException if a
     * coordinate or the radius is NaN or infinite.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("radius", radius)
}
