package io.flutter.plugin.platform;

import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * Stands in for the Flutter embedding's PlatformViewsController (Flutter is not served). At the
 * end of a frame the overlay layers the frame used stay shown, the others are hidden, and the
 * next frame starts with none used.
 */
public class PlatformViewsController {
    public final Map<Integer, View> overlayLayerViews = new LinkedHashMap<>();
    public final Set<Integer> currentFrameUsedOverlayLayerIds = new HashSet<>();

    public void finishFrame(boolean isFrameRenderedUsingImageReaders) {
        for (Map.Entry<Integer, View> layer : overlayLayerViews.entrySet()) {
            boolean used = currentFrameUsedOverlayLayerIds.contains(layer.getKey());
            layer.getValue().setVisibility(used ? View.VISIBLE : View.GONE);
        }
        currentFrameUsedOverlayLayerIds.clear();
    }
}
