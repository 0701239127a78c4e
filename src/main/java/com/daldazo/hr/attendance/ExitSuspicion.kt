/*
 * Records a running exit observation for one site and round-trips it through a JSONObject with
 * snake_case keys. toJson writes every field, and fromJson rebuilds the object from those same
 * keys.
 */
package com.daldazo.hr.attendance

import org.json.JSONObject

data class ExitSuspicion(
    val siteId: Int,
    val firstOutsideAtMs: Long,
    val lastFixAtMs: Long,
    val lastLatitude: Double,
    val lastLongitude: Double,
    val goodFixCount: Int,
    val bestAccuracy: Double,
    val minDistance: Double,
    val maxDistance: Double,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("site_id", siteId)
        .put("first_outside_at_ms", firstOutsideAtMs)
        .put("last_fix_at_ms", lastFixAtMs)
        .put("last_lat", lastLatitude)
        .put("last_lng", lastLongitude)
        .put("good_fix_count", goodFixCount)
        .put("best_accuracy", bestAccuracy)
        .put("min_distance", minDistance)
        .put("max_distance", maxDistance)

    companion object {
        fun fromJson(json: JSONObject?): ExitSuspicion? {
            // When first_outside_at_ms is absent, the object is treated as no suspicion at all,
            // whatever other keys it has.
            if (json == null || !json.has("first_outside_at_ms")) {
                return null
            }
            // Absent keys fall back to defaults: siteId becomes -1, bestAccuracy and minDistance
            // become Double.MAX_VALUE, and maxDistance becomes 0.0, so any real reading beats them
            // in a min or max comparison. Missing longs and ints give 0, and missing lat or lng
            // give NaN.
            return ExitSuspicion(
                siteId = json.optInt("site_id", -1),
                firstOutsideAtMs = json.optLong("first_outside_at_ms"),
                lastFixAtMs = json.optLong("last_fix_at_ms"),
                lastLatitude = json.optDouble("last_lat"),
                lastLongitude = json.optDouble("last_lng"),
                goodFixCount = json.optInt("good_fix_count"),
                bestAccuracy = json.optDouble("best_accuracy", Double.MAX_VALUE),
                minDistance = json.optDouble("min_distance", Double.MAX_VALUE),
                maxDistance = json.optDouble("max_distance", 0.0),
            )
        }
    }
}
