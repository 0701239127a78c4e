/*
 * Runs one of many small, unrelated jobs through a single Runnable. The constructor fixes an
 * integer kind and an untyped payload, and run() casts the payload to the type that kind expects,
 * then performs one step on it. The jobs include camera stop and reopen checks, releasing
 * surfaces, buffers and processor maps, registry refreshes, audio and video recording steps,
 * lifecycle dispatch, job or future cancellation and finishing a platform-view frame. If the
 * payload is null or of the wrong type for its kind, the cast throws when the runnable runs. Any
 * kind outside 0 to 28 falls to the last branch.
 */
package app.device

import android.os.Process
import androidx.camera.core.Logger
import androidx.camera.core.impl.utils.Threads
import androidx.camera.core.processing.SurfaceProcessorInternal
import androidx.lifecycle.ProcessLifecycleOwner
import audio.AudioInput
import background.BackgroundTask
import camera.CameraRetryTask
import camera.CameraStateCallback
import camera.ValueHolder
import com.google.firebase.installations.FirebaseInstallations
import com.daldazo.hr.DaldazoMainActivity
import delivery.ValueDelivery
import engine.FontPrefetchTask
import io.flutter.plugin.platform.PlatformViewsController
import java.util.concurrent.Future
import kotlinx.coroutines.Job
import owners.TaskOwner
import pipeline.ProcessorOwner
import polling.Poller
import processing.FrameBuffer
import registry.Entry
import registry.RefreshRequest
import scheduling.ScheduledTask
import surface.PendingSurface
import surface.SurfaceHandle
import surface.SurfaceOutput
import tasks.IndexedTask
import tasks.PendingCapture
import tasks.StopSignal
import ui.PendingUpdate
import video.AudioCallback
import video.VideoSetupTask
import video.VideoStream

/** Runs one of several small tasks, chosen by [kind], on [payload]. */
class DispatchRunnable(val kind: Int, val payload: Any?) : Runnable {

    /**
     * Secondary constructor that fixes kind at 20 and uses the given task as the payload.
     */
    constructor(task: ScheduledTask, flag: Boolean) : this(20, task)

    override fun run() {
        when (kind) {
            0 -> {
                // The session is reached through the handle's value holder. If the holder's value
                // is null, this case does nothing, and the main-thread check below is skipped as
                // well.
                val session = ((payload as SessionHandle).sessionRef as ValueHolder).value as CaptureSession?
                if (session != null) {
                    val controller = session.controller
                    // Threads.checkMainThread is CameraX's main-thread assertion, so this case is
                    // meant to be posted to the main thread.
                    Threads.checkMainThread()
                    // The stop request is set at most once and never on a closed controller, so
                    // later runs leave the flags as they are.
                    if (!controller.closed && !controller.stopRequested) {
                        controller.stopRequested = true
                    }
                }
            }
            1 -> {
                val callback = payload as CameraStateCallback
                // The camera device is reopened only when the camera is in state 4 or 5. Any other
                // state leaves the camera untouched.
                if (callback.camera.state == 4 || callback.camera.state == 5) {
                    callback.camera.openCameraDevice(false)
                }
            }
            2 -> {
                val task = payload as CameraRetryTask
                // Reopens only in state 10, so a retry that runs after the camera has moved on
                // does nothing.
                if (task.camera.state == 10) {
                    task.camera.reopen()
                }
            }
            3 -> {
                (payload as Future<*>).cancel(true)
            }
            4 -> {
                // The thread's priority is raised before the wrapped Runnable runs and is not
                // restored afterward, so it stays raised on that thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO)
                (payload as Runnable).run()
            }
            5 -> {
                (payload as DaldazoMainActivity).onDeferredStart()
            }
            6 -> {
                val delivery = payload as ValueDelivery
                // The source's value is read when this runs, not when the runnable was built, and
                // is then passed to the receiver.
                delivery.receiver.deliver(delivery.source.currentValue())
            }
            7 -> {
                (payload as SurfaceHandle).close()
            }
            8 -> {
                val output = payload as SurfaceOutput
                // The close flag is set first, so the release attempt sees that a close was
                // requested.
                output.closeRequested = true
                output.tryRelease()
            }
            9 -> {
                (payload as PendingCapture).complete()
            }
            10 -> {
                (payload as StopSignal).signal()
            }
            11 -> {
                // A null map skips release. If any value is not a SurfaceProcessorInternal, the
                // cast throws partway through, and the processors after it are not released.
                val map = (payload as ProcessorOwner).processors as Map<*, *>?
                if (map != null) {
                    for (processor in map.values) {
                        (processor as SurfaceProcessorInternal).release()
                    }
                }
            }
            12 -> {
                val buffer = payload as FrameBuffer
                // Same order as the surface output case: the close flag is set before tryRelease.
                buffer.closeRequested = true
                buffer.tryRelease()
            }
            13 -> {
                // Same release loop as kind 11, but the processors are taken from a SurfaceNode.
                val map = (payload as SurfaceNode).processors as Map<*, *>?
                if (map != null) {
                    for (processor in map.values) {
                        (processor as SurfaceProcessorInternal).release()
                    }
                }
            }
            14 -> {
                val request = payload as RefreshRequest
                // prepare() runs before the registry lock is taken.
                request.prepare()
                val registry = request.registry
                val keys = request.keys
                // Each lookup and refresh happens under the registry lock. A requested key with no
                // entry is skipped by containsKey rather than cast from null. For example, keys
                // {a, b} against entries {a} refresh only a.
                synchronized(registry.lock) {
                    // Refresh only the requested keys, or every entry when none were given
                    for (key in keys ?: registry.entries.keys) {
                        if (registry.entries.containsKey(key)) {
                            registry.refresh(registry.entries[key] as Entry)
                        }
                    }
                }
            }
            15 -> {
                (payload as FontPrefetchTask).loader.flutterJNI.prefetchDefaultFontManager()
            }
            16 -> {
                val task = (payload as ScheduledTask).target as VideoSetupTask
                // A cancelled task skips the retry entirely, including the log line.
                if (!task.cancelled) {
                    Logger.d("Recorder", "Retry setupVideo #" + task.retryCount)
                    val recorder = task.recorder
                    // The encoder is released first. The IndexedTask, built from the task's
                    // surface request and timebase, runs on the recorder's sequential executor
                    // once that release completes.
                    recorder.releaseVideoEncoder().addListener(
                        IndexedTask(task, task.surfaceRequest, task.timebase, 4),
                        recorder.sequentialExecutor
                    )
                }
            }
            17 -> {
                (payload as VideoStream).update()
            }
            18 -> {
                (payload as PendingSurface).completer.set(null)
            }
            19 -> {
                // Only a started source stops sending. A released one just logs, and any other
                // state is left alone.
                val input = payload as AudioInput
                if (input.state != AudioInput.STARTED) {
                    if (input.state == AudioInput.RELEASED) {
                        Logger.w("AudioSource", "AudioSource is released. Calling stop() is a no-op.")
                    }
                } else {
                    input.setState(AudioInput.CONFIGURED)
                    input.stopSending()
                }
            }
            20 -> {
                payload as ScheduledTask
            }
            21 -> {
                // The send request is recorded even when sending does not start now. startSending
                // runs only once the source has started.
                val input = (payload as AudioCallback).audioInput
                input.sendRequested = true
                if (input.state == AudioInput.STARTED) {
                    input.startSending()
                }
            }
            22 -> {
                // The counters and flags are private to the library. Its own two steps do these
                // checks: ON_PAUSE when nothing is resumed (noting that pause was sent), then
                // ON_STOP when nothing is started and pause was sent.
                val owner = payload as ProcessLifecycleOwner
                @Suppress("INVISIBLE_REFERENCE")
                owner.dispatchPauseIfNeeded()
                @Suppress("INVISIBLE_REFERENCE")
                owner.dispatchStopIfNeeded()
            }
            23 -> {
                (payload as Job).cancel()
            }
            24 -> {
                (payload as PendingUpdate).apply()
            }
            25 -> {
                // The task is handed to BackgroundTask's static runner rather than having a method
                // called on the payload itself.
                BackgroundTask.runTask(payload as BackgroundTask)
            }
            26 -> {
                // getId() starts the same registration-or-refresh on the library's executor.
                (payload as FirebaseInstallations).id
            }
            27 -> {
                (payload as Poller).poll()
            }
            28 -> {
                payload as TaskOwner
            }
            else -> {
                (payload as PlatformViewsController).finishFrame(false)
            }
        }
    }
}
