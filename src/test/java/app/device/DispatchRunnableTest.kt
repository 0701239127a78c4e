/*
 * Tests DispatchRunnable, whose int kind picks the action run on its target. The kinds close
 * surfaces and buffers, refresh registry entries, start and stop audio sending against the input's
 * state, and cancel or complete futures, jobs and pending surfaces. One kind also asks a capture
 * session's controller to stop.
 */
package app.device

import audio.AudioInput
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import processing.FrameBuffer
import registry.Entry
import registry.RefreshRequest
import registry.Registry
import surface.PendingSurface
import surface.SurfaceOutput
import video.AudioCallback
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    @Test
    fun closeKindsRequestCloseBeforeTheReleaseAttempt() {
        // With one holder left, kind 8 records the close request, but the surface is not released.
        val held = SurfaceOutput().apply { holders = 1 }
        DispatchRunnable(8, held).run()
        assertTrue(held.closeRequested)
        assertFalse(held.released)
        val buffer = FrameBuffer()
        // Kind 12 releases the frame buffer.
        DispatchRunnable(12, buffer).run()
        assertTrue(buffer.released)
    }

    @Test
    fun refreshTouchesOnlyPresentRequestedKeysOrAll() {
        val registry = Registry()
        val steps = mutableListOf<String>()
        registry.entries["a"] = Entry { steps += "a"; "A" }
        registry.entries["b"] = Entry { steps += "b"; "B" }
        // Requests keys a and gone. Prepare runs first, a is refreshed, gone is skipped because it
        // is absent, and b is left untouched.
        DispatchRunnable(14, RefreshRequest(registry, listOf("a", "gone")) { steps += "prepare" }).run()
        assertEquals(listOf("prepare", "a"), steps)
        // b never ran, so its value is still null.
        assertNull(registry.entries["b"]!!.value)
        // A null key list refreshes every entry, including b.
        DispatchRunnable(14, RefreshRequest(registry, null) {}).run()
        assertEquals("B", registry.entries["b"]!!.value)
    }

    @Test
    fun audioStartAndStopGateOnTheSourceState() {
        val input = AudioInput()
        // Before the input is STARTED, kind 21 only records the send request.
        DispatchRunnable(21, AudioCallback(input)).run()
        assertTrue(input.sendRequested)
        assertFalse(input.sending)
        input.state = AudioInput.STARTED
        DispatchRunnable(21, AudioCallback(input)).run()
        assertTrue(input.sending)
        // Kind 19 stops sending and moves a started input back to CONFIGURED.
        DispatchRunnable(19, input).run()
        assertEquals(AudioInput.CONFIGURED, input.state)
        assertFalse(input.sending)
        // Released: stop only warns.
        input.state = AudioInput.RELEASED
        input.sending = true
        DispatchRunnable(19, input).run()
        assertTrue(input.sending)
    }

    @Test
    fun futuresJobsAndSessionsReachTheirEnd() {
        val future = CompletableFuture<Unit>()
        // Kinds 3, 23 and 18 end a future, a coroutine Job and a pending surface's future.
        DispatchRunnable(3, future).run()
        assertTrue(future.isCancelled)
        val job = Job()
        DispatchRunnable(23, job).run()
        assertTrue(job.isCancelled)
        val surface = PendingSurface()
        DispatchRunnable(18, surface).run()
        assertTrue(surface.future.isDone)
        val handle = SessionHandle()
        // Kind 0 reads the session from the handle's reference, so it must be set first.
        handle.sessionRef.value = CaptureSession()
        DispatchRunnable(0, handle).run()
        assertTrue((handle.sessionRef.value as CaptureSession).controller.stopRequested)
    }
}
