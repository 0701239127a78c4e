/*
 * Robolectric tests of InstallStatusReceiver in its two kinds. Kind 1 maps PackageInstaller status
 * codes, and sometimes the status message, to result strings for a callback, and it launches the
 * confirmation intent when user action is pending. Kind 0 turns update broadcasts into
 * InstallState objects and passes them to a registry's listeners, but only for this app's package.
 */
package app.broadcast

import android.content.Intent
import android.content.pm.PackageInstaller
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import install.InstallResultCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import registry.UpdateListenerRegistry

@RunWith(RobolectricTestRunner::class)
class InstallStatusReceiverTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun installerStatusesMapToResultsAndUserActionStartsTheConfirmation() {
        val results = mutableListOf<String>()
        // The callback collects only the result string and ignores the second argument.
        val receiver = InstallStatusReceiver(1, InstallResultCallback { result, _ -> results += result })
        fun deliver(status: Int, message: String? = null) = receiver.onReceive(
            context,
            Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message),
        )
        // Codes are PackageInstaller's: 0 success, 3 aborted, 5 and 7 conflict. For 1, a generic
        // failure, the message decides: a signature mismatch counts as conflict, and other text or
        // no text counts as failed.
        deliver(0)
        deliver(3)
        deliver(5)
        deliver(7)
        deliver(1, "Failed: Signatures do not match")
        // Status 4 means invalid, yet this incompatible-update message turns it into a conflict.
        deliver(4, "INSTALL_FAILED_UPDATE_INCOMPATIBLE")
        deliver(1, "disk full")
        deliver(1)
        assertEquals(listOf("success", "aborted", "conflict", "conflict", "conflict", "conflict", "failed", "failed"), results)

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // -1 is STATUS_PENDING_USER_ACTION. The receiver starts the wrapped confirmation intent
        // instead of reporting a result.
        receiver.onReceive(context, Intent().putExtra(PackageInstaller.EXTRA_STATUS, -1).putExtra(Intent.EXTRA_INTENT, confirm))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(confirm.action, started.action)
        // NEW_TASK is needed because the activity is started from a non-activity context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The count is still 8, so the pending-user-action status added no result.
        assertEquals(8, results.size)
    }

    @Test
    fun updateBroadcastsReachListenersOnlyForThisPackage() {
        val registry = UpdateListenerRegistry()
        val states = mutableListOf<InstallState>()
        registry.listeners += InstallStateUpdatedListener { states += it }
        val receiver = InstallStatusReceiver(0, registry)
        // The package name differs from the app's, so no listener is called.
        receiver.onReceive(context, Intent().putExtra("package.name", "other.app").putExtra("install.status", 2))
        assertTrue(states.isEmpty())
        receiver.onReceive(
            context,
            Intent().putExtra("package.name", context.packageName).putExtra("install.status", 2).putExtra("bytes.downloaded", 5L),
        )
        assertEquals(2, states.single().installStatus())
        // Extras are copied by key: install.status, bytes.downloaded and package.name become the
        // state's fields.
        assertEquals(5L, states.single().bytesDownloaded())
        assertEquals(context.packageName, states.single().packageName())
    }
}
