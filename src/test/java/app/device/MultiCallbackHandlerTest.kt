/*
 * Drives MultiCallbackHandler kinds against a ProxyApiRegistrar. Kinds 25 and 26 store a Range or
 * Size under an identifier and return errors as a wrapped list. Kind 13 turns a JSON key-event
 * reply into a boolean. Kind 0 scales a duration by a speed ratio. Kind 2 completes a callback
 * future on the main thread.
 */
package app.device

import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import broadcast.FetchTask
import cameraplugin.ProxyApi
import cameraplugin.ProxyApiRegistrar
import keyevents.KeyEventResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import replies.Reply
import timing.SpeedConfig

@RunWith(RobolectricTestRunner::class)
class MultiCallbackHandlerTest {
    private val registrar = ProxyApiRegistrar(RuntimeEnvironment.getApplication())

    /**
     * Each message must produce exactly one reply, which single() enforces. That reply is the
     * result list.
     */
    private fun send(kind: Int, vararg args: Any?): List<*> {
        val replies = mutableListOf<Any?>()
        MultiCallbackHandler(kind, ProxyApi(registrar)).onMessage(args.toList(), Reply<Any> { replies += it })
        return replies.single() as List<*>
    }

    @Test
    fun registrationsReplyOnceAndFailuresComeBackWrapped() {
        // Reads identifier 1, lower 10 and upper 30, and stores Range(10, 30) under identifier 1.
        // Success replies with a single null.
        assertEquals(listOf(null), send(25, 1L, 10L, 30L))
        assertEquals(Range(10, 30), registrar.instanceManager.getInstance(1))
        assertEquals(listOf(null), send(26, 2L, 640L, 480L))
        assertEquals(Size(640, 480), registrar.instanceManager.getInstance(2))
        // Identifier 2 is reused, so the reply holds the exception's simple class name and its
        // toString instead of a null.
        val error = send(26, 2L, 1L, 1L)
        assertEquals("IllegalArgumentException", error[0])
        assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 2", error[1])
    }

    @Test
    fun keyEventRepliesDefaultToNotHandled() {
        val answers = mutableListOf<Boolean>()
        val handler = MultiCallbackHandler(13, MultiCallbackHandler(0, KeyEventResponse { answers += it }))
        handler.onMessageReply(JSONObject("""{"handled":true}"""))
        // A missing handled key and a null reply both answer false.
        handler.onMessageReply(JSONObject("{}"))
        handler.onMessageReply(null)
        assertEquals(listOf(true, false, false), answers)
    }

    @Test
    fun transformScalesBySpeedAndFetchCompletesOnTheMainThread() {
        // 1000 * 3/2 = 1500 and 1000 * 1/3 = 333.3, which comes back as 333. A null speed leaves
        // the time unchanged.
        assertEquals(1500L, MultiCallbackHandler(0, SpeedConfig(Rational(3, 2))).transform(1000L))
        assertEquals(333L, MultiCallbackHandler(0, SpeedConfig(Rational(1, 3))).transform(1000L))
        assertEquals(1000L, MultiCallbackHandler(0, SpeedConfig(null)).transform(1000L))
        val future = CallbackToFutureAdapter.getFuture(MultiCallbackHandler(2, FetchTask { 42 }))
        // The completion is posted to the main looper. Until it idles, the future stays incomplete
        // and get would block.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42, future.get())
    }
}
