/*
 * Exercises ContextCallback's kinds through invoke. Kind 1 pauses or resumes a recorder's encoder
 * from a boolean. Kind 10 unwraps a ResultHolder and passes it to a kind 7 callback, which logs
 * only failures. Kind 13 turns a value into text and guards against a collection printing itself.
 */
package app.camera

import camerax.pigeon.ErrorSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import recording.Recorder
import recording.VideoEncoder
import runtime.ResultHolder

@RunWith(RobolectricTestRunner::class)
class ContextCallbackTest {
    @Test
    fun callbacksPauseResumeLogFailuresAndPrint() {
        // Runnable::run as the executor runs the pause and resume work at once on the test thread,
        // so the flag can be checked right after invoke.
        val recorder = Recorder(Runnable::run).apply { encoder = VideoEncoder() }
        ContextCallback(1, recorder).invoke(true)
        assertTrue(recorder.encoder.paused)
        ContextCallback(1, recorder).invoke(false)
        assertFalse(recorder.encoder.paused)

        // A failed result (its raw value, a Result.Failure) reaches the consumer as a failed Outcome.
        val failure = Class.forName("kotlin.Result\$Failure").getConstructor(Throwable::class.java)
            .newInstance(IllegalStateException("boom"))
        // The failure reaches kind 7, which logs its throwable under the Analyzer.analyze tag.
        ContextCallback(10, ContextCallback(7, object : ErrorSink {})).invoke(ResultHolder(failure))
        assertEquals("boom", ShadowLog.getLogsForTag("Analyzer.analyze").single().throwable.message)
        ContextCallback(10, ContextCallback(7, object : ErrorSink {})).invoke(ResultHolder("fine"))
        // There is still one log entry, so a success value logs nothing.
        assertEquals(1, ShadowLog.getLogsForTag("Analyzer.analyze").size)

        val container = object : AbstractCollection<Any>() {
            override val size = 0
            override fun iterator() = emptyList<Any>().iterator()
        }
        // When the collection itself is the element, kind 13 prints (this Collection) instead of
        // recursing. Any other value prints as its string.
        assertEquals("(this Collection)", ContextCallback(13, container).invoke(container))
        assertEquals("x", ContextCallback(13, container).invoke("x"))
    }
}
