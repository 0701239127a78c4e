/*
 * Turns three kinds of broadcast into app actions, picked by kind, with target cast to a different
 * type in each branch. Kind 0 converts an update-progress intent for this app into an InstallState
 * and hands it to each listener held by the registry. Kind 1 reads a package installer session
 * result and either launches the confirmation screen or reports a short outcome string with the
 * platform message to a callback. Any other kind closes the web view activity when a "close
 * action" broadcast arrives. A kind paired with the wrong target type fails with
 * ClassCastException when the broadcast arrives.
 */
package app.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import androidx.core.content.IntentCompat
import com.google.android.play.core.install.InstallState
import install.InstallResultCallback
import io.flutter.plugins.urllauncher.WebViewActivity
import registry.UpdateListenerRegistry
import java.util.HashSet

/**
 * Holds no state beyond the two constructor values, so one class serves as three different
 * receivers.
 */
class InstallStatusReceiver(
    val kind: Int,
    val target: Any
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (kind) {
            0 -> {
                val registry = target as UpdateListenerRegistry
                // A missing package name extra reads as null and also fails this comparison, so
                // the broadcast is only logged and dropped.
                if (context.packageName != intent.getStringExtra("package.name")) {
                    registry.logger.log(
                        "ListenerRegistryBroadcastReceiver received broadcast for third party app: %s",
                        intent.getStringExtra("package.name")
                    )
                } else {
                    registry.logger.log("List of extras in received intent:")
                    // The double-bang throws NullPointerException when the intent carries no
                    // extras bundle at all, before any listener is called.
                    for (key in intent.extras!!.keySet()) {
                        registry.logger.log("Key: %s; value: %s", key, intent.extras!!.get(key))
                    }
                    registry.logger.log("List of extras in received intent needed by fromUpdateIntent:")
                    registry.logger.log("Key: %s; value: %s", "install.status", intent.getIntExtra("install.status", 0))
                    registry.logger.log("Key: %s; value: %s", "error.code", intent.getIntExtra("error.code", 0))
                    // Missing extras default to zero, so a sparse intent still builds a state
                    // object. The package name is this app's, which the extra matched above.
                    val installState = InstallState.zza(
                        intent.getIntExtra("install.status", 0),
                        intent.getLongExtra("bytes.downloaded", 0L),
                        intent.getLongExtra("total.bytes.to.download", 0L),
                        intent.getIntExtra("error.code", 0),
                        context.packageName
                    )
                    registry.logger.log("ListenerRegistryBroadcastReceiver.onReceive: %s", installState)
                    // Iterating a HashSet copy lets a listener add or remove registry listeners
                    // during onStateUpdate without breaking the loop; because the copy is a
                    // HashSet, listeners are notified in hash order, not registration order.
                    synchronized(registry) {
                        for (listener in HashSet(registry.listeners)) {
                            listener.onStateUpdate(installState)
                        }
                    }
                }
            }

            1 -> {
                // The default of STATUS_FAILURE keeps an intent without a status out of the
                // user-action branch and out of the success branch.
                val updateStatus = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                val statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                // The installer needs the user to confirm, so the embedded activity intent is
                // started instead of reporting a result.
                if (updateStatus == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    // From API 33 the type-checked lookup is used; older releases fall back to the
                    // untyped getter.
                    val activityIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    }

                    // A missing EXTRA_INTENT skips the launch silently; FLAG_ACTIVITY_NEW_TASK is
                    // required because a receiver context is not an activity.
                    activityIntent?.let {
                        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(it)
                    }
                } else {
                    // The callback is cast only for final results, so pending-user-action
                    // broadcasts never touch it.
                    val callback = target as InstallResultCallback
                    when (updateStatus) {
                        PackageInstaller.STATUS_SUCCESS -> callback.onResult("success", statusMessage)

                        PackageInstaller.STATUS_FAILURE_ABORTED -> callback.onResult("aborted", statusMessage)

                        PackageInstaller.STATUS_FAILURE_CONFLICT, PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                            callback.onResult("conflict", statusMessage)

                        else -> {
                            // Other failure codes are classified by message text, ignoring case: a
                            // message containing "INCONSISTENT_CERTIFICATES" reports "conflict",
                            // while a null message or any other text reports "failed".
                            val isConflict = statusMessage?.let {
                                it.contains("signatures do not match", ignoreCase = true) ||
                                        it.contains("INCONSISTENT_CERTIFICATES", ignoreCase = true) ||
                                        it.contains("UPDATE_INCOMPATIBLE", ignoreCase = true)
                            } ?: false

                            callback.onResult(if (isConflict) "conflict" else "failed", statusMessage)
                        }
                    }

                }
            }

            else -> {
                // Other actions are ignored, and the target is cast only when the action matches.
                if ("close action" == intent.action) {
                    (target as WebViewActivity).finish()
                }
            }
        }
    }
}
