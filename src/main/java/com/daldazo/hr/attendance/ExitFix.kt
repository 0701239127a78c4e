/*
 * Single location sample for ExitDecisionEngine.evaluate, with accuracy in meters.
 */
package com.daldazo.hr.attendance

data class ExitFix(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val timeMs: Long,
    val isMock: Boolean = false,
)
