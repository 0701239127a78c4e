/*
 * Exposes a few newer platform getters on Context, Bitmap and BackEvent to Java callers as static
 * methods, each returning the platform value unchanged. None of them checks the API level, so
 * callers must guard for the release that added each getter.
 */
package app.device

import android.content.Context
import android.graphics.Bitmap
import android.window.BackEvent

object DeviceUtils {
    @JvmStatic
    fun createDeviceContext(context: Context, deviceId: Int): Context {
        return context.createDeviceContext(deviceId)
    }

    @JvmStatic
    fun getDeviceId(context: Context): Int {
        return context.deviceId
    }

    @JvmStatic
    fun getContextDeviceId(context: Context): Int = context.deviceId

    @JvmStatic
    fun hasGainmap(bitmap: Bitmap): Boolean {
        return bitmap.hasGainmap()
    }

    @JvmStatic
    fun getBackEventProgress(backEvent: BackEvent): Float {
        return backEvent.progress
    }

    @JvmStatic
    fun getBackEventSwipeEdge(backEvent: BackEvent): Int {
        return backEvent.swipeEdge
    }

    @JvmStatic
    fun getBackEventTouchX(backEvent: BackEvent): Float {
        return backEvent.touchX
    }

    @JvmStatic
    fun getBackEventTouchY(backEvent: BackEvent): Float {
        return backEvent.touchY
    }

}
