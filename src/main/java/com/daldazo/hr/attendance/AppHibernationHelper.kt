/*
 * Reports whether the app is still subject to unused-app restrictions and opens the settings
 * screen where the user can lift them.
 */
package com.daldazo.hr.attendance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.IntentCompat

internal object AppHibernationHelper {
    fun isRestricted(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return runCatching {
            // Not whitelisted means restricted; any exception counts as not restricted.
            !context.packageManager.isAutoRevokeWhitelisted
        }.getOrDefault(false)
    }

    fun openSettings(activity: Activity): Boolean {
        val intent = runCatching {
            IntentCompat.createManageUnusedAppRestrictionsIntent(activity, activity.packageName)
        }.getOrElse {
            // If the restrictions intent cannot be created, the app's details settings page is
            // opened instead.
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.packageName, null),
            )
        }
        // False when starting the activity throws, for example when nothing handles the intent.
        return runCatching { activity.startActivity(intent) }.isSuccess
    }
}
