package cameraplugin;

import android.hardware.camera2.CaptureRequest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/* Stands in for a camera plugin pigeon proxy API (not served): it belongs to a registrar. */
public class ProxyApi {
    public final ProxyApiRegistrar registrar;

    public ProxyApi(ProxyApiRegistrar registrar) {
        this.registrar = registrar;
    }

    /** Capture-request options from Dart: a null value clears that option, so only set ones are kept. */
    public static Map<CaptureRequest.Key<?>, Object> convertOptions(Map<CaptureRequest.Key<?>, Object> options) {
        Map<CaptureRequest.Key<?>, Object> set = new LinkedHashMap<>();
        for (Map.Entry<CaptureRequest.Key<?>, Object> option : options.entrySet()) {
            if (option.getValue() != null) {
                set.put(option.getKey(), option.getValue());
            }
        }
        return Collections.unmodifiableMap(set);
    }
}
