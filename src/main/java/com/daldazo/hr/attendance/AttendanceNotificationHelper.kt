package com.daldazo.hr.attendance

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import app.broadcast.AlertChannels
import app.camera.ContextCallback
import com.daldazo.hr.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * The attendance alerts, on the app's alert channel: one notification per problem key or event id
 * (a later one for the same id replaces it). The posted ones are kept as local items so that
 * [markAllOutside] can take back the "checked in" ones once the employee has left.
 */
object AttendanceNotificationHelper {
    private const val PREFS = "daldazo_attendance_notifications"
    private const val ITEMS = "items_v1"
    // Older notifications are long dismissed or replaced; only the newest are remembered.
    private const val MAX_ITEMS = 50

    fun showAutoAttendanceProblem(context: Context, key: String, title: String, text: String) {
        post(context, "problem_$key", title, text, inside = false)
    }

    fun showPunchSuccess(context: Context, isIn: Boolean, eventId: String) {
        post(
            context, eventId,
            if (isIn) "Checked in" else "Checked out",
            if (isIn) "Your arrival was recorded automatically." else "Your departure was recorded automatically.",
            inside = isIn,
        )
    }

    fun showSyncPending(context: Context, isIn: Boolean, eventId: String) {
        post(
            context, eventId,
            if (isIn) "Check-in waiting to be sent" else "Check-out waiting to be sent",
            "Worklane will send it as soon as it can reach the server.",
            inside = false,
        )
    }

    fun showSyncFailure(context: Context, isIn: Boolean, eventId: String) {
        post(
            context, eventId,
            if (isIn) "Automatic check-in failed" else "Automatic check-out failed",
            "Open Worklane to mark your attendance.",
            inside = false,
        )
    }

    /** Takes back every "checked in" notification: the employee is outside every site now. */
    @Synchronized
    fun markAllOutside(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val (inside, others) = items(context).partition { it.optBoolean("inside") }
        inside.forEach { manager?.cancel(it.optString("id").hashCode()) }
        save(context, others)
    }

    @Synchronized
    private fun post(context: Context, id: String, title: String, text: String, inside: Boolean) {
        val app = context.applicationContext
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val notification = Notification.Builder(app, AlertChannels.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .apply {
                if (launch != null) {
                    setContentIntent(PendingIntent.getActivity(app, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                }
            }
            .build()
        // The id's hash is the notification id, so a later notice for the same key or event
        // replaces the earlier one, and its local item is replaced too.
        app.getSystemService(NotificationManager::class.java)?.notify(id.hashCode(), notification)
        val others = items(app).filterNot { isLocalItemWithId(it, id) }.takeLast(MAX_ITEMS - 1)
        save(app, others + JSONObject().put("id", id).put("inside", inside))
    }

    private fun isLocalItemWithId(item: JSONObject, id: String): Boolean =
        ContextCallback(4, id).invoke(item) == true

    /** The filter of [isLocalItemWithId] (through ContextCallback 4). */
    @JvmStatic
    fun itemHasId(id: String, item: JSONObject): Boolean = item.optString("id") == id

    private fun items(context: Context): List<JSONObject> = runCatching {
        val array = JSONArray(prefs(context).getString(ITEMS, null) ?: "[]")
        (0 until array.length()).map { array.getJSONObject(it) }
    }.getOrDefault(emptyList())

    private fun save(context: Context, items: List<JSONObject>) {
        prefs(context).edit().putString(ITEMS, JSONArray(items).toString()).apply()
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
