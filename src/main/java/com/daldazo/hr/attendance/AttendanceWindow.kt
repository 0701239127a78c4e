package com.daldazo.hr.attendance

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * App-wide punch gate, shared by every attendance surface.
 *
 * Decides whether punching is open at a given moment from a member's shift schedule and punch
 * state. Shift information is looked up by calendar date (epoch day) in the business timezone
 * (IST, a fixed offset with no DST). A shift whose end is <= its start crosses midnight and
 * ends on the NEXT date (see [shiftFor]).
 *
 * All times are IST epoch minutes (minutes since 1970-01-01 shifted by the IST offset).
 */
object AttendanceWindow {

    private const val DAY_MINUTES = 1440L
    private const val IST_OFFSET_MINUTES = 330L // 5h30m, no DST

    /** A shift resolved to absolute bounds: [openAt] (start minus lead) and [endAbs], in epoch minutes. */
    data class ResolvedShift(val openAt: Long, val endAbs: Long)

    /**
     * When the window opened by [shift] closes:
     *   - punched in while [shift] is the current shift → null (held open, no close time).
     *   - last punch-out later than the shift end → that punch-out plus the trail.
     *   - otherwise → the shift end plus the trail.
     */
    private fun closeAt(policy: AttendanceWindowPolicy, shift: ResolvedShift, epochMinutes: Long): Long? {
        val lastPunchOutAbs = policy.lastPunchOutAbs
        return when {
            // A punch-in keeps the window open with no close time only while this shift is the
            // current one, which lasts up to a day after its end.
            policy.isPunchedIn && isCurrentShift(shift, epochMinutes) -> null
            // A punch-out after the shift end pushes the close later, but never earlier than end
            // plus trail.
            lastPunchOutAbs != null && lastPunchOutAbs > shift.endAbs -> lastPunchOutAbs + policy.trailMinutes
            else -> shift.endAbs + policy.trailMinutes
        }
    }

    /** [epochMinutes] lies from [shift]'s open up to (but not including) one day after its end. */
    private fun isCurrentShift(shift: ResolvedShift, epochMinutes: Long): Boolean =
        epochMinutes in shift.openAt..(shift.endAbs + DAY_MINUTES - 1)

    private fun shiftDay(start: Any?, end: Any?): ShiftDay? {
        val s = (start as? Number)?.toInt() ?: return null
        val e = (end as? Number)?.toInt() ?: return null
        // 1440 is accepted, so an end of 1440 means the shift ends exactly at midnight of the same
        // day.
        if (s !in 0..1440 || e !in 0..1440) return null
        return ShiftDay(s, e)
    }

    /**
     * The shift in effect on [epochDay], as epoch-minute bounds INCLUDING leadMinutes:
     *   - open: the day's start minus leadMinutes
     *   - end:  the day's end; if that end is <= its own start (a shift crossing midnight),
     *     the end falls on the NEXT day.
     * The date-keyed entry wins when present (even if null); otherwise the fallback is used.
     * Returns null for a date with no usable schedule.
     */
    private fun shiftFor(policy: AttendanceWindowPolicy, epochDay: Long): ResolvedShift? {
        // containsKey is checked first so a date stored with a null shift means "no shift that
        // day" instead of falling back to the default schedule.
        val shift = if (policy.shiftDays.containsKey(epochDay)) policy.shiftDays[epochDay] else policy.fallback
        if (shift == null) return null

        // Example: epoch day 20000 with start 540 and lead 60 gives openAt 28800000 + 540 - 60 =
        // 28800480.
        val dayStart = epochDay * DAY_MINUTES
        val startAbs = dayStart + shift.startMinutes
        // Equal start and end also counts as crossing midnight, so start 540 and end 540 resolve
        // to a full 24-hour shift ending on the next day.
        val endAbs = if (shift.endMinutes <= shift.startMinutes) {
            (epochDay + 1) * DAY_MINUTES + shift.endMinutes
        } else {
            dayStart + shift.endMinutes
        }
        return ResolvedShift(openAt = startAbs - policy.leadMinutes, endAbs = endAbs)
    }

    /**
     * Resolve the shifts for the day BEFORE, the day OF, and the day AFTER [epochMinutes], so a
     * shift that crosses midnight is still found after the date changes.
     */
    private fun shiftsAround(policy: AttendanceWindowPolicy, epochMinutes: Long): List<ResolvedShift> {
        // floorDiv keeps negative minutes on the earlier day; plain division would round toward
        // zero.
        val today = Math.floorDiv(epochMinutes, DAY_MINUTES)
        // The previous day is included because its overnight shift can still be open after
        // midnight.
        return (-1L..1L).mapNotNull { shiftFor(policy, today + it) }
    }

    /** "yyyy-MM-dd" for the UTC calendar day of an `epochSecond / 86400`-style day index. */
    fun dateStringFor(epochDay: Long): String {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(epochDay * 86_400_000L))
    }

    /** UTC-day epoch day (`= epochSecond / 86400`) for a "yyyy-MM-dd" date key, or null if it can't be parsed. */
    fun epochDayFor(dateString: String): Long? = runCatching {
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        // Non-lenient parsing rejects dates such as "2023-02-30" instead of rolling them over.
        fmt.isLenient = false
        // Returning from parse exits epochDayFor directly with null.
        val parsed = fmt.parse(dateString) ?: return null
        Math.floorDiv(parsed.time, 86_400_000L)
    }.getOrNull()

    /** Whether a punch surface should be OPEN at [epochMinutes] (IST minutes since epoch). */
    fun isActive(policy: AttendanceWindowPolicy, epochMinutes: Long): Boolean {
        // With no schedule at all, punching is never gated.
        if (!policy.hasAnyShiftInfo) return true
        return shiftsAround(policy, epochMinutes).any { shift ->
            val close = closeAt(policy, shift, epochMinutes)
            epochMinutes >= shift.openAt && (close == null || epochMinutes < close)
        }
    }

    /**
     * True when, at [epochMinutes], the member is punched in, the latest already-opened shift is
     * still the current one, and its end plus trail has passed — i.e. the window is only held open
     * by the open punch and needs periodic re-evaluation.
     */
    fun isHeldOpenByOpenShift(policy: AttendanceWindowPolicy, epochMinutes: Long): Boolean {
        if (!policy.isPunchedIn || !policy.hasAnyShiftInfo) return false

        // The shift that opened most recently counts, so an older overlapping shift cannot keep
        // the window held open.
        val open = shiftsAround(policy, epochMinutes)
            .filter { it.openAt <= epochMinutes }
            .maxByOrNull { it.openAt }
            ?: return false

        // Until end plus trail the shift-end candidate already wakes the checker; hourly rechecks
        // are only needed after that.
        return isCurrentShift(open, epochMinutes) && epochMinutes >= open.endAbs + policy.trailMinutes
    }

    /** Convert an epoch-millisecond "now" to the IST minute domain. */
    fun istEpochMinutes(epochMillis: Long): Long =
        Math.floorDiv(epochMillis + IST_OFFSET_MINUTES * 60_000L, 60_000L)

    /** Convert [istEpochMinutes] back to a UTC epoch-millisecond value. */
    fun millisForIstEpochMinutes(epochMinutes: Long): Long =
        (epochMinutes - IST_OFFSET_MINUTES) * 60_000L

    /** Re-check interval while a punch holds the window open with no close time. */
    const val OPEN_SHIFT_RECHECK_MINUTES = 60L

    /**
     * Returns the next IST epoch-minute at which the window state should be checked again: the
     * earliest of the next boundary where [isActive] flips, the next shift end plus trail while
     * punched in, and a periodic re-check while the window is held open by an open punch.
     * Returns null when there is no shift info or no such moment.
     */
    fun nextCheckAt(policy: AttendanceWindowPolicy, epochMinutes: Long): Long? {
        if (!policy.hasAnyShiftInfo) return null

        val nowActive = isActive(policy, epochMinutes)
        val candidates = sortedSetOf<Long>()

        // Shift end plus trail for each shift, collected only while punched in.
        val outcomeCloses = sortedSetOf<Long>()

        // The range -1..9 looks ahead about ten days, so a schedule whose next shift is further
        // away yields no flip candidate.
        for (offset in -1L..9L) {
            // today is recomputed on every pass; its value is the same each time.
            val today = Math.floorDiv(epochMinutes, DAY_MINUTES)
            val shift = shiftFor(policy, today + offset) ?: continue
            candidates += shift.openAt
            candidates += shift.endAbs + policy.trailMinutes
            // One day after the end is where isCurrentShift stops holding a punched-in window
            // open.
            candidates += shift.endAbs + DAY_MINUTES
            policy.lastPunchOutAbs?.let { candidates += it + policy.trailMinutes }

            if (policy.isPunchedIn) {
                outcomeCloses += shift.endAbs + policy.trailMinutes
            }
        }

        // Candidates are kept only where isActive really differs from now, so boundaries hidden by
        // overlapping shifts are skipped.
        val nextFlip = candidates.firstOrNull { it > epochMinutes && isActive(policy, it) != nowActive }
        val nextOutcome = outcomeCloses.firstOrNull { it > epochMinutes }
        // While the window is held open, the next recheck is at most 60 minutes away.
        val recheck = if (isHeldOpenByOpenShift(policy, epochMinutes)) epochMinutes + OPEN_SHIFT_RECHECK_MINUTES else null
        return listOfNotNull(nextFlip, nextOutcome, recheck).minOrNull()
    }

    /**
     * Parse the member's attendance window policy JSON: date-keyed shift days, fallback shift,
     * lead/trail minutes and punch state.
     * Returns null when the input is null, blank or not valid JSON.
     */
    fun parse(json: String?): AttendanceWindowPolicy? {
        if (json == null || json.isBlank()) return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val shiftDays = mutableMapOf<Long, ShiftDay?>()
        o.optJSONObject("shiftDays")?.let { days ->
            val keys = days.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                // Keys that do not parse are dropped, so they cannot hide the fallback for any
                // date.
                val epochDay = epochDayFor(key) ?: continue
                val d = days.optJSONObject(key)
                // A day entry that is not an object, or has bad minutes, is stored as null and
                // therefore suppresses the fallback.
                shiftDays[epochDay] = d?.let { shiftDay(it.opt("start"), it.opt("end")) }
            }
        }
        val fallback = shiftDay(o.opt("fallbackStartMinutes"), o.opt("fallbackEndMinutes"))

        // Last punch-out as epoch minutes: epoch day of the stored date plus minute-of-day.
        val lastPunchOutAbs: Long? = (o.optString("lastPunchOutDate").takeIf { it.isNotBlank() && it != "null" })
            ?.let { epochDayFor(it) }
            ?.let { day -> if (o.has("lastPunchOutMinutes") && !o.isNull("lastPunchOutMinutes")) day * DAY_MINUTES + o.optInt("lastPunchOutMinutes") else null }

        return AttendanceWindowPolicy(
            shiftDays = shiftDays,
            fallback = fallback,
            leadMinutes = o.optInt("leadMinutes", 60).toLong(),
            trailMinutes = o.optInt("trailMinutes", 60).toLong(),
            isPunchedIn = o.optBoolean("isPunchedIn", false),
            lastPunchOutAbs = lastPunchOutAbs,
        )
    }
}
