package app.broadcast

import android.app.NotificationChannel
import com.google.android.gms.common.wrappers.a

/**
 * The channel attendance alerts are posted to. Its importance is high, so the sound the main
 * activity gives it plays. Channels need API 26.
 */
object AlertChannels {
    const val CHANNEL_ID = "attendance_alerts"

    @JvmStatic
    fun createChannel(): NotificationChannel = a.h(CHANNEL_ID, "Attendance alerts")

    @JvmStatic
    fun applyDefaults(channel: NotificationChannel) = a.C(channel)

    @JvmStatic
    fun applyVisibility(channel: NotificationChannel) = a.D(channel)
}
