package com.daldazo.hr.attendance

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.SystemClock
import androidx.core.content.ContextCompat
import app.camera.ContextCallback
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * Learns each site's office Wi-Fi radios and blocks radios that are also seen far away from the
 * learned sites.
 */
object OfficeWifiStore {
    /**
     * Single private preferences file; clear() wipes all four keys below together.
     */
    private const val PREFS = "daldazo_office_wifi"
    private const val LEARNED = "learned_v1"
    private const val BLOCKED = "blocked_v1"
    private const val CONTRADICTIONS = "contradictions_v1"

    private const val MAX_DAYS_TRACKED = 7

    /** Baseline floor when merely "seen". Softer than [LEARN_MIN_RSSI]. */
    private const val SEEN_MIN_RSSI = -85

    /** Scan results older than this are ignored. */
    private const val SCAN_MAX_AGE_MS = 5 * 60 * 1000L

    /**
     * BSSID reported when the platform withholds the real one, so it must never be learned.
     */
    private const val NULL_BSSID = "02:00:00:00:00:00"

    /** Minimum signal for a radio to be learned. */
    private const val LEARN_MIN_RSSI = -72

    /** Distinct days one radio must be learned before it is trusted identity. */
    private const val TRUSTED_MIN_DAYS = 2

    /** Distinct far-away days before a radio is blocked. */
    private const val CONTRADICTION_DAYS_TO_BLOCK = 2

    /** Learned radios kept per site. */
    private const val MAX_PER_SITE = 40

    /** Trusted radios of the site [siteId] in the learned [root], which is keyed by site id string. */
    private fun trustedBssids(root: JSONObject, siteId: Int): List<String> {
        val site = root.optJSONObject(siteId.toString()) ?: return emptyList()
        return site.keys().asSequence().filter(OfficeWifiInvoker(site, 1) as (String) -> Boolean).toList()
    }

    /** A radio of the site's learned map [site] is trusted once learned on [TRUSTED_MIN_DAYS] distinct days. */
    @JvmStatic
    fun isBssidTrusted(bssid: String, site: JSONObject): Boolean =
        (site.optJSONObject(bssid)?.optJSONArray("days")?.length() ?: 0) >= TRUSTED_MIN_DAYS

    /** The radios learned at the site keyed [siteKey] in the learned [root]. */
    @JvmStatic
    fun bssidsOf(siteKey: String, root: JSONObject): Sequence<String> =
        root.optJSONObject(siteKey)?.keys()?.asSequence() ?: emptySequence()

    /** Filter of [retainSites]: a learned site key that is not among the sites to keep. */
    @JvmStatic
    fun isOutsideSet(key: String, keep: Set<String>): Boolean = key !in keep

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Unreadable or corrupt JSON yields no blocked radios rather than an exception.
     */
    private fun blocked(context: Context): Set<String> = runCatching {
        val arr = JSONArray(prefs(context).getString(BLOCKED, "[]"))
        (0 until arr.length()).map { arr.getString(it) }.toSet()
    }.getOrDefault(emptySet())

    private fun learned(context: Context): JSONObject = runCatching {
        JSONObject(prefs(context).getString(LEARNED, "{}") ?: "{}")
    }.getOrDefault(JSONObject())

    /** Drops all learned, contradiction and blocked data. */
    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    fun hasLearned(context: Context, siteIds: Collection<Int>): Boolean {
        val root = learned(context)
        return siteIds.any { trustedBssids(root, it).isNotEmpty() }
    }

    /**
     * Records the strong, unblocked radios in [visible] for [siteId] with the day they were seen,
     * keeping at most [MAX_PER_SITE] radios per site.
     */
    @Synchronized
    fun learn(
        context: Context,
        siteId: Int,
        nowMs: Long = System.currentTimeMillis(),
        visible: Map<String, Int> = visibleAccessPoints(context),
    ) {
        // Without fine location or Wi-Fi, visible is empty and nothing is learned.
        if (visible.isEmpty()) return
        val blocked = blocked(context)
        // Day index in IST. For example, 3*1440+10 minutes gives day 3, so repeat scans on one IST
        // day count once.
        val today = AttendanceWindow.istEpochMinutes(nowMs) / 1440L
        val root = learned(context)
        val site = root.optJSONObject(siteId.toString()) ?: JSONObject()
        var changed = false
        for ((bssid, rssi) in visible) {
            // A radio at -80 is not learned here, yet it still counts as seen by officeWifiSeen,
            // whose floor is -85.
            if (rssi < LEARN_MIN_RSSI || bssid in blocked) continue
            val obs = site.optJSONObject(bssid) ?: JSONObject().put("days", JSONArray())
            val arr = obs.optJSONArray("days") ?: JSONArray()
            // Distinct epoch-days on which this radio was learned.
            val days = (0 until arr.length()).map { arr.optLong(it) }.toMutableSet()
            // add returns false for a day already recorded, so repeat scans on the same day cause
            // no write.
            if (days.add(today)) {
                obs.put("days", JSONArray(days.sorted()))
                changed = true
            }
            // optLong returns 0 when last_day is absent, so a new entry always gets it set.
            if (obs.optLong("last_day") != today) {
                obs.put("last_day", today)
                changed = true
            }
            site.put(bssid, obs)
        }
        // Skips the preferences write when no day or last_day changed.
        if (!changed) return
        val keys = site.keys().asSequence().toList()
        // For example, 43 radios prunes the 3 with the oldest last_day. Radios seen now carry
        // today, so they are kept unless ties reach today.
        if (keys.size > MAX_PER_SITE) {
            // LRU prune by last_day, oldest first out.
            val lru = keys.sortedBy { site.optJSONObject(it)?.optLong("last_day") ?: 0L }
            for (k in lru.take(keys.size - MAX_PER_SITE)) site.remove(k)
        }
        root.put(siteId.toString(), site)
        prefs(context).edit().putString(LEARNED, root.toString()).apply()
    }

    /** Rejects null, placeholder, malformed and locally administered MACs. */
    internal fun normalize(raw: String?): String? {
        // Lowercasing lets the same radio match across sources that differ in case.
        val b = raw?.trim()?.lowercase() ?: return null
        // Six two-digit hex octets with separators is 17 characters. Only the length and first
        // octet are checked.
        if (b.length != 17) return null
        if (b == NULL_BSSID) return null
        val o1 = b.substring(0, 2).toIntOrNull(16) ?: return null
        // Bit 1 of the first octet marks a locally administered, often randomized, MAC that cannot
        // identify a fixed office radio.
        if (o1 and 2 != 0) return null
        return b
    }

    /** At least one [siteIds] office radio seen above [SEEN_MIN_RSSI]. */
    fun officeWifiSeen(
        context: Context,
        siteIds: Collection<Int>,
        visible: Map<String, Int> = visibleAccessPoints(context),
    ): Boolean {
        if (visible.isEmpty()) return false
        val root = learned(context)
        val blocked = blocked(context)
        return siteIds.any { siteId ->
            trustedBssids(root, siteId)
                .any { it !in blocked && (visible[it] ?: Int.MIN_VALUE) >= SEEN_MIN_RSSI }
        }
    }

    /**
     * Records a far-away sighting for each learned radio in [visible]. A radio seen far away on
     * [CONTRADICTION_DAYS_TO_BLOCK] distinct days is blocked. Returns true when a radio was newly
     * blocked.
     */
    @Synchronized
    fun recordFarAwayObservation(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
        visible: Map<String, Int> = visibleAccessPoints(context),
    ): Boolean {
        if (visible.isEmpty()) return false
        val root = learned(context)
        // Union of radios across every site. A sighting far from all sites counts against any
        // site's radio.
        val known = root.keys().asSequence()
            .flatMap(OfficeWifiInvoker(root, 0) as (String) -> Sequence<String>)
            .toSet()
        val seen = visible.keys.filter { it in known }
        if (seen.isEmpty()) return false
        val today = AttendanceWindow.istEpochMinutes(nowMs) / 1440L
        val contradictions = runCatching {
            JSONObject(prefs(context).getString(CONTRADICTIONS, "{}") ?: "{}")
        }.getOrDefault(JSONObject())
        val blocked = blocked(context).toMutableSet()
        var changed = false
        for (bssid in seen) {
            val arr = contradictions.optJSONArray(bssid) ?: JSONArray()
            val days = (0 until arr.length()).map { arr.optLong(it) }.toMutableSet()
            // Days keep accumulating even for radios already blocked.
            days.add(today)
            contradictions.put(bssid, JSONArray(days.sorted()))
            // blocked.add is false for an already blocked radio, so only new blocks set the
            // result.
            if (days.size >= CONTRADICTION_DAYS_TO_BLOCK && blocked.add(bssid)) {
                changed = true
            }
        }
        // Always written, because the contradiction day may have changed even when nothing was
        // newly blocked.
        prefs(context).edit()
            .putString(CONTRADICTIONS, contradictions.toString())
            .putString(BLOCKED, JSONArray(blocked.toList()).toString())
            .apply()
        return changed
    }

    fun requestScan(context: Context) {
        // Any failure starting the scan is swallowed; callers read results later via
        // visibleAccessPoints.
        runCatching {
            val wm = ContextCompat.getSystemService(context.applicationContext, WifiManager::class.java)
                ?: return
            @Suppress("DEPRECATION")
            wm.startScan()
        }
    }

    /** Removes learned data for sites not in [siteIds]. */
    @Synchronized
    fun retainSites(context: Context, siteIds: Collection<Int>) {
        val root = learned(context)
        val keep = siteIds.map { it.toString() }.toSet()
        // Copied to a list first so removal does not disturb the key iterator.
        val stale = root.keys().asSequence().filter(ContextCallback(6, keep) as (String) -> Boolean).toList()
        if (stale.isEmpty()) return
        stale.forEach { root.remove(it) }
        prefs(context).edit().putString(LEARNED, root.toString()).apply()
    }

    /** Counts of learned sites, trusted radios and blocked radios. */
    fun summary(context: Context): Map<String, Any> {
        val root = learned(context)
        var sites = root.length()
        var trusted = 0
        for (k in root.keys().asSequence()) {
            // A non-numeric key maps to -1, which has no entry and so adds nothing.
            trusted += trustedBssids(root, k.toIntOrNull(10) ?: -1).size
        }
        val blocked = blocked(context).size
        return mapOf("officeWifiSites" to sites, "officeWifiTrusted" to trusted, "officeWifiBlocked" to blocked)
    }

    /** Visible BSSID → RSSI. Empty without fine location. */
    fun visibleAccessPoints(context: Context): Map<String, Int> {
        val fine = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
        if (!fine) return emptyMap()
        val wm = ContextCompat.getSystemService(context.applicationContext, WifiManager::class.java)
            ?: return emptyMap()
        val out = mutableMapOf<String, Int>()
        runCatching {
            if (wm.isWifiEnabled) {
                // Converted to microseconds to compare against ScanResult.timestamp.
                val nowUs = SystemClock.elapsedRealtime() * 1000L
                @Suppress("DEPRECATION")
                for (result in (wm.scanResults ?: emptyList())) {
                    val b = normalize(result.BSSID) ?: continue
                    // `timestamp` is microseconds since boot.
                    val ageUs = nowUs - result.timestamp
                    // 5 minutes is 300,000,000 µs. Older cached results are dropped.
                    if (ageUs > SCAN_MAX_AGE_MS * 1000L) continue
                    // Keeps the strongest reading when one BSSID appears more than once.
                    out[b] = max(out[b] ?: Int.MIN_VALUE, result.level)
                }
                // The connected radio is added even if it is missing from or stale in the scan
                // list.
                @Suppress("DEPRECATION")
                wm.connectionInfo?.let { ci ->
                    normalize(ci.bssid)?.let { b ->
                        out[b] = max(out[b] ?: Int.MIN_VALUE, ci.rssi)
                    }
                }
            }
        }
        return out
    }
}
