package io.flutter.plugin.platform;

import android.view.View;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/*
 * Stands in for the Flutter embedding's PlatformViewsController (R8 name `i`; Flutter is not
 * served). f(boolean) is its finishFrame(isFrameRenderedUsingImageReaders): the overlay layers the
 * frame used stay shown, the others are hidden, and the next frame starts with none used.
 */
public class i {
    public final Map<Integer, View> overlayLayerViews = new LinkedHashMap<>();
    public final Set<Integer> currentFrameUsedOverlayLayerIds = new HashSet<>();

    public void f(boolean isFrameRenderedUsingImageReaders) {
        for (Map.Entry<Integer, View> layer : overlayLayerViews.entrySet()) {
            boolean used = currentFrameUsedOverlayLayerIds.contains(layer.getKey());
            layer.getValue().setVisibility(used ? View.VISIBLE : View.GONE);
        }
        currentFrameUsedOverlayLayerIds.clear();
    }
}
