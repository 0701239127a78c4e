package com.daldazo.hr.attendance

/** Pure IN/OUT event decisions for server-retry reconciliation. */
object PresenceReconciliationPolicy {
    /** Presence older than this is treated as stale. */
    private const val STALE_PRESENCE_MS = 6 * 60 * 60 * 1000L

    /**
     * An inAtMs of 0 means no IN and is never stale. The threshold is 6 h, or 21,600,000 ms.
     */
    fun isPresenceStale(inAtMs: Long, nowMs: Long): Boolean =
        inAtMs > 0L && nowMs - inAtMs >= STALE_PRESENCE_MS

    /**
     * A new IN is needed unless the last event is an IN at the same site, no later OUT exists and
     * that presence is not stale.
     */
    fun shouldCreateInEvent(
        lastType: String?,
        lastSiteId: Int,
        siteId: Int,
        lastInAtMs: Long,
        lastOutAtMs: Long,
        nowMs: Long,
    ): Boolean {
        // Any last event other than IN, including null, needs a fresh IN.
        if (lastType != "IN") return true
        if (lastSiteId != siteId) return true
        // An OUT after the last IN has ended that presence.
        if (lastOutAtMs > lastInAtMs) return true
        // A same-site IN older than 6 h is replaced by a new IN rather than reused.
        return isPresenceStale(lastInAtMs, nowMs)
    }

    /** An OUT is only created for a last IN whose presence is not stale. */
    fun shouldCreateOutEvent(
        lastType: String?,
        inAtMs: Long,
        nowMs: Long,
    ): Boolean = lastType == "IN" && !isPresenceStale(inAtMs, nowMs)

    /**
     * True while within [windowMs] of an active IN, when there is no OUT after that IN or the last
     * OUT is less than [gapMs] ago.
     */
    fun isAutoInSuppressed(
        inAtMs: Long,
        lastOutAtMs: Long,
        nowMs: Long,
        gapMs: Long,
        windowMs: Long,
    ): Boolean =
        inAtMs > 0L &&
            nowMs - inAtMs <= windowMs &&
            (lastOutAtMs <= inAtMs || nowMs - lastOutAtMs < gapMs)
}
