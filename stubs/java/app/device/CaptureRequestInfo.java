package app.device;

/* Stands in for camera-core's internal capture request (ProcessingRequest): its id. */
public class CaptureRequestInfo {
    public final int requestId;

    public CaptureRequestInfo(int requestId) {
        this.requestId = requestId;
    }
}
