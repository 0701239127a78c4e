/*
 * Collects many unrelated callbacks in one class, where kind selects the behavior and target is
 * cast to whatever that branch needs. Channel messages build camera objects (a capture callback
 * proxy, a Range, a Size, a request key, converted options or a metering point factory) and
 * register each in the instance manager under a caller-supplied identifier, replying with a
 * wrapped result or error. Other entry points deliver images or capture failures, attach future
 * completers, forward task results, read channel replies and scale a Long by a speed ratio. A kind
 * paired with the wrong target fails with ClassCastException at call time.
 */
package app.device

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.WindowManager
import androidx.camera.core.CameraInfo
import androidx.camera.core.DisplayOrientedMeteringPointFactory
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.utils.executor.CameraXExecutors
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.concurrent.futures.CallbackToFutureAdapter
import audio.AudioSourceHandle
import audio.AudioTask
import broadcast.FetchTask
import cameraplugin.CaptureCallbackProxy
import cameraplugin.ChannelError
import cameraplugin.InstanceHandle
import cameraplugin.ProxyApi
import capture.ImageReaderHandler
import handlers.MessageHandler
import channels.ReplyCallback
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.daldazo.hr.attendance.ActivityTransitionTracker
import com.daldazo.hr.attendance.AttendanceCallback
import com.daldazo.hr.attendance.AttendanceLocationService
import com.daldazo.hr.attendance.AutoAttendanceMaintenance
import com.daldazo.hr.attendance.AutoAttendanceWatchdogWorker
import com.daldazo.hr.attendance.onPresenceResult
import com.google.common.util.concurrent.ListenableFuture
import errors.Errors
import keyevents.KeyEventResponse
import mapping.ValueMapper
import org.json.JSONException
import org.json.JSONObject
import output.SettableResult
import output.SurfaceOutputHandle
import replies.Reply
import results.wrapResult
import timing.SpeedConfig

/**
 * onImageAvailable, apply, onFailure and transform ignore kind and only cast target; the other
 * overrides branch on it.
 */
class MultiCallbackHandler(
    val kind: Int,
    val target: Any?
) : ImageReaderProxy.OnImageAvailableListener, CallbackToFutureAdapter.Resolver<Any?>, OnSuccessListener<Any?>,
    AsyncFunction<Any?, Any>,
    MessageHandler, ValueMapper, OnFailureListener, ReplyCallback {

    /**
     * Each branch reads the identifier from args[0] and builds its object from the remaining
     * arguments. The casts sit outside the try, so a wrongly typed argument throws out of
     * onMessage, while any failure inside the try becomes an error reply.
     */
    override fun onMessage(message: Any?, reply: Reply<Any>) {
        when (kind) {
            24 -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                var wrapped: List<Any?>

                try {
                    api.registrar.instanceManager.addInstance(identifier, CaptureCallbackProxy(api))
                    wrapped = wrapResult(null)
                } catch (exception: Throwable) {
                    wrapped = Errors.wrapError(exception)
                }

                reply.reply(wrapped)
            }

            25 -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val lower = args[1] as Long
                val upper = args[2] as Long
                var wrapped: List<Any?>
                try {
                    // Bounds arrive as Long and are narrowed with toInt, so 30 and 60 give
                    // Range(30, 60); a lower bound above the upper makes Range throw, which is
                    // caught and sent back as an error reply.
                    api.registrar.instanceManager.addInstance(identifier, Range(lower.toInt(), upper.toInt()))
                    wrapped = wrapResult(null)
                } catch (exception: Throwable) {
                    wrapped = Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            26 -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val width = args[1] as Long
                val height = args[2] as Long
                var wrapped: List<Any?>
                try {
                    // For example width 1920 and height 1080 register Size(1920, 1080); values
                    // beyond Int range wrap when narrowed.
                    api.registrar.instanceManager.addInstance(identifier, Size(width.toInt(), height.toInt()))
                    wrapped = wrapResult(null)
                } catch (exception: Throwable) {
                    wrapped = Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            27 -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                var wrapped: List<Any?>
                try {
                    // The registered object is the CONTROL_AE_LOCK key itself, not a value for it.
                    api.registrar.instanceManager.addInstance(identifier, CaptureRequest.CONTROL_AE_LOCK)
                    wrapped = wrapResult(null)
                } catch (exception: Throwable) {
                    wrapped = Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }

            28 -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val options = args[1] as Map<CaptureRequest.Key<*>, Any?>
                var wrapped: List<Any?>

                try {
                    api.registrar.instanceManager.addInstance(
                        identifier,
                        ProxyApi.convertOptions(options)
                    )
                    wrapped = wrapResult(null)
                } catch (throwable: Throwable) {
                    wrapped = Errors.wrapError(throwable)
                }

                reply.reply(wrapped)
            }

            else -> {
                val api = target as ProxyApi
                val args = message as List<Any?>
                val identifier = args[0] as Long
                val cameraInfo = args[1] as CameraInfo
                val x = args[2] as Double
                val y = args[3] as Double
                var wrapped: List<Any?>
                try {
                    val registrar = api.registrar
                    val instanceManager = registrar.instanceManager
                    // API 30 and later read the display from the registrar's context, and older
                    // releases use the window manager's default display; an exception from either
                    // lookup is sent back as an error reply.
                    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        registrar.context.display
                    } else {
                        (registrar.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    }
                    if (display == null) {
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    // The Double coordinates from the channel are narrowed to Float for the
                    // factory.
                    instanceManager.addInstance(
                        identifier,
                        DisplayOrientedMeteringPointFactory(
                            display,
                            cameraInfo,
                            x.toFloat(),
                            y.toFloat()
                        )
                    )
                    wrapped = wrapResult(null)
                } catch (exception: Throwable) {
                    wrapped = Errors.wrapError(exception)
                }
                reply.reply(wrapped)
            }
        }
    }

    /**
     * Reads the newest available image; a null image or an IllegalStateException both become
     * ERROR_CAPTURE_FAILED for the pending request, and the exception path keeps the original
     * exception as the cause.
     */
    override fun onImageAvailable(imageSource: ImageReaderProxy) {
        val handler = target as ImageReaderHandler
        try {
            val image = imageSource.acquireLatestImage()
            if (image != null) {
                handler.onImage(image)
            } else {
                // With no pending request, the failed acquisition is dropped without notice.
                val request = handler.pendingRequest as CaptureRequestInfo?
                if (request != null) {
                    val requestId = request.requestId
                    val error = ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Failed to acquire latest image", null)
                    handler.onError(CaptureFailure(requestId, error))
                }
            }
        } catch (e: IllegalStateException) {
            val request = handler.pendingRequest as CaptureRequestInfo?
            if (request != null) {
                val error = ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "Failed to acquire latest image", e)
                handler.onError(CaptureFailure(request.requestId, error))
            }
        }
    }

    override fun apply(input: Any?): ListenableFuture<Any> {
        // target must be a function whose result is a ListenableFuture; any other result fails the
        // cast here.
        return (target as (Any?) -> Any?).invoke(input) as ListenableFuture<Any>
    }

    override fun onMessageReply(reply: Any?) {
        when (kind) {
            13 -> {
                // handled stays false for a null reply, and for a reply whose "handled" field is
                // missing or not a boolean, since getBoolean then throws and the error is only
                // logged.
                var handled = false
                if (reply != null) {
                    try {
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                ((target as MultiCallbackHandler).target as KeyEventResponse).onHandled(handled)
            }

            else -> {
                // A list with more than one element is read as an error of code, message and
                // details; a list of size 0 or 1 is success and logs nothing, while a reply that
                // is not a list at all is treated as a channel failure.
                val isList = reply is List<*>
                val identifier = (target as InstanceHandle).identifier

                if (isList) {
                    val list = reply as List<*>
                    if (list.size > 1) {
                        val errorCode = list[0] as String
                        val errorMessage = list[1] as String
                        val errorDetails = list[2] as String?
                        Result.failure<Unit>(ChannelError(errorCode, errorMessage, errorDetails))
                        // In both failure paths the only visible effect is this log line with the
                        // instance identifier.
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    Result.failure<Unit>(
                        ChannelError(
                            "channel-error",
                            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'.",
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
            }
        }
    }

    override fun onFailure(e: Exception) {
        // Ignores kind and passes the exception to the location service's failure reporter.
        AttendanceLocationService.reportRequestFailure(target as AttendanceLocationService, e)
    }

    override fun onSuccess(result: Any?) {
        // Kinds 3 to 6 call the target function directly, kinds 16, 17 and 20 pass it through a
        // helper, and kind 19 and every other kind treat target as an attendance callback.
        when (kind) {
            3, 4 -> {
                (target as (Any?) -> Any?).invoke(result)
            }

            5, 6 -> {
                (target as (Any?) -> Any?).invoke(result)
            }

            16 -> {
                ActivityTransitionTracker.invokeListener(target as (Any?) -> Any?, result)

            }
            17 -> AttendanceLocationService.dispatchSuccess(target as (Any?) -> Any?, result)

            19 -> onPresenceResult(target as AttendanceCallback, result)

            20 -> AutoAttendanceMaintenance.invokeListener(target as (Any?) -> Any?, result)

            else -> AutoAttendanceWatchdogWorker.onWatchdogResult(target as AttendanceCallback, result)
        }
    }

    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
        // The returned string is only a debug tag for the adapter's future. Kinds 1, 7 and 8 store
        // the completer for later completion, while kind 2 and the fallback hand it to a task run
        // on an executor.
        when (kind) {
            1 -> {
                val repository = target as CameraStore
                // The completer is stored under the repository's lock so other code holding that
                // lock sees a consistent deinit state.
                synchronized(repository.lock) {
                    repository.deinitCompleter = completer
                    return "CameraRepository-deinit"
                }
            }
            2 -> {
                val fetchTask = target as FetchTask
                // The fetch runs on the main-thread executor, and the tag records the uptime at
                // which it was scheduled.
                CameraXExecutors.mainThreadExecutor().execute(TaskRunnable(11, fetchTask, completer))
                return "" + fetchTask + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }
            7 -> {
                val settable = target as SettableResult
                settable.completer = completer
                return "SettableFuture hashCode: " + settable.hashCode()
            }
            8 -> {
                val surfaceOutput = target as SurfaceOutputHandle
                surfaceOutput.closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            else -> {
                val audioSource = target as AudioSourceHandle
                // The release task runs on the audio source's own executor, which gets the
                // completer for completion.
                audioSource.executor.execute(AudioTask(1, audioSource, completer))
                return "AudioSource-release"
            }
        }
    }

    override fun transform(value: Any?): Any? {
        // The value must be a Long; any other type fails the cast.
        val input = value as Long
        val seekTargetSpeed = (target as SpeedConfig).speed
        // A missing speed or a speed of exactly 1 leaves the value unchanged.
        if (seekTargetSpeed == null || seekTargetSpeed.denominator == seekTargetSpeed.numerator) {
            return input
        } else {
            // The product is rounded to the nearest Long: speed 3/2 with 1000 gives 1500, and
            // speed 1/2 with 1001 gives 500.5, which rounds up to 501.
            return Math.round(seekTargetSpeed.toDouble() * input.toDouble())
        }
    }
}
