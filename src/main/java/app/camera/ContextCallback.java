/*
 * Dispatches one callback shape to thirteen behaviours chosen by callbackIndex, and contextHolder
 * supplies whatever object the chosen branch needs. Indices 0 to 12 each have their own case, and
 * every other value falls to the default. The branches drive a stream processor or a recorder,
 * read a session state, delegate to attendance helpers, log failed camera outcomes under fixed
 * tags, or forward a result to a wrapped function. The holder is cast in each branch, so the index
 * and holder type must be paired correctly at construction.
 */
package app.camera;

import android.content.Context;

import com.daldazo.hr.attendance.AttendanceLocationService;
import com.daldazo.hr.attendance.AttendanceNotificationHelper;
import com.daldazo.hr.attendance.AutoAttendanceMaintenance;
import com.daldazo.hr.attendance.OfficeWifiStore;

import camerax.pigeon.ErrorSink;
import camerax.pigeon.Outcome;
import camerax.pigeon.OrientationCallbacks;

import runtime.ResultHolder;

import recording.Recorder;
import recording.VideoEncoder;

import kotlin.Unit;
import kotlin.collections.AbstractCollection;
import kotlin.jvm.functions.Function1;

import session.Session;

import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

/* Shared callback whose behaviour is selected by callbackIndex. */
public final class ContextCallback implements Function1 {
    /**
     * Set once at construction and never changed, so every invoke call on one instance takes the
     * same branch.
     */
    public final int callbackIndex;
    /**
     * Its runtime type depends on callbackIndex; an index paired with the wrong holder type throws
     * ClassCastException on the first invoke.
     */
    public final Object contextHolder;

    public ContextCallback(int callbackIndex, Object contextHolder) {
        this.callbackIndex = callbackIndex;
        this.contextHolder = contextHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.callbackIndex) {
            case 0:
                StreamProcessor streamProcessor = (StreamProcessor) this.contextHolder;
                // The getClass() call throws NullPointerException if guard is null, before process
                // runs.
                streamProcessor.guard.getClass();
                streamProcessor.process(obj);
                return Unit.INSTANCE;
            case 1:
                // Unboxing throws NullPointerException on a null argument; true pauses the encoder
                // and false resumes the recorder.
                boolean pause = (Boolean) obj;
                Recorder recorder = (Recorder) this.contextHolder;
                if (pause) {
                    VideoEncoder videoEncoder = recorder.encoder;
                    // With no encoder, a pause request does nothing, while a resume request always
                    // reaches the recorder.
                    if (videoEncoder != null) {
                        videoEncoder.pause();
                    }
                } else {
                    recorder.resume();
                }
                return Unit.INSTANCE;
            case 2:
                Void v = (Void) obj;
                // The Void argument only checks the type, and the result is the session's state
                // field.
                return ((Session) this.contextHolder).state;
            case 3:
                return AttendanceLocationService.markUpdatesRequested((AttendanceLocationService) this.contextHolder, (Void) obj);
            case 4:
                return AttendanceNotificationHelper.itemHasId((String) this.contextHolder, (JSONObject) obj);
            case 5:
                return AutoAttendanceMaintenance.clearFencesFlag((Context) this.contextHolder, (Void) obj);
            case 6:
                // The argument is the element and the holder is the set, which is the reverse of
                // the surrounding cases where the holder comes first.
                return OfficeWifiStore.isOutsideSet((String) obj, (Set) this.contextHolder);
            case 7:
                Outcome analyzerOutcome = (Outcome) obj;
                ((ErrorSink) this.contextHolder).getClass();
                // Successful outcomes are ignored and null is returned. A failed outcome with a
                // null error throws NullPointerException instead of logging.
                if (analyzerOutcome.failed) {
                    camerax.pigeon.Logger.logError("Analyzer.analyze", Objects.requireNonNull(analyzerOutcome.error));
                }
                return null;
            case 8:
                Outcome orientationOutcome = (Outcome) obj;
                ((OrientationCallbacks) this.contextHolder).getClass();
                if (orientationOutcome.failed) {
                    camerax.pigeon.Logger.logError("DeviceOrientationManager.onDeviceOrientationChanged", Objects.requireNonNull(orientationOutcome.error));
                }
                return null;
            case 9:
                Outcome observerOutcome = (Outcome) obj;
                ((ErrorSink) this.contextHolder).getClass();
                if (observerOutcome.failed) {
                    camerax.pigeon.Logger.logError("Observer.onChanged", Objects.requireNonNull(observerOutcome.error));
                }
                return null;
            case 10:
                ResultHolder resultHolder = (ResultHolder) obj;
                ((Function1) this.contextHolder).invoke(new Outcome(resultHolder.value));
                return Unit.INSTANCE;
            case 11:
                Outcome cameraErrorOutcome = (Outcome) obj;
                ((ErrorSink) this.contextHolder).getClass();
                if (cameraErrorOutcome.failed) {
                    camerax.pigeon.Logger.logError("SystemServicesManager.onCameraError", Objects.requireNonNull(cameraErrorOutcome.error));
                }
                return null;
            case 12:
                Outcome recordEventOutcome = (Outcome) obj;
                ((ErrorSink) this.contextHolder).getClass();
                if (recordEventOutcome.failed) {
                    camerax.pigeon.Logger.logError("VideoRecordEventListener.onEvent", Objects.requireNonNull(recordEventOutcome.error));
                }
                return null;
            default:
                // Covers every index above 12 and any negative index. An element that is the
                // holder collection itself prints as a marker string instead of its own string
                // form.
                return obj == ((AbstractCollection) this.contextHolder) ? "(this Collection)" : String.valueOf(obj);
        }
    }
}
