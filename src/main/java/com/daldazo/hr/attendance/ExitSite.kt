/*
 * Holds one site's identifier, centre coordinates and radius as plain values.
 */
package com.daldazo.hr.attendance

data class ExitSite(
    val id: Int,
    val latitude: Double,
    val longitude: Double,
    val radius: Double,
)
