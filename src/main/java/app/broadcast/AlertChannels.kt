package app.broadcast

import android.app.NotificationChannel
import com.google.android.gms.common.wrappers.Api26Impl

/**
 * The channel attendance alerts are posted to. Its importance is high, so the sound the main
 * activity gives it plays. Channels need API 26.
 */
object AlertChannels {
    const val CHANNEL_ID = "attendance_alerts"

    @JvmStatic
    fun createChannel(): NotificationChannel = Api26Impl.createHighImportanceChannel(CHANNEL_ID, "Attendance alerts")

    @JvmStatic
    fun applyDefaults(channel: NotificationChannel) = Api26Impl.hideBadge(channel)

    @JvmStatic
    fun applyVisibility(channel: NotificationChannel) = Api26Impl.setPrivateOnLockscreen(channel)
}
