package engine;

import io.flutter.embedding.engine.loader.FlutterLoader;

/* Stands in for the Flutter embedding's font-prefetch task (Flutter is not served): it belongs to a loader. */
public class FontPrefetchTask {
    public final FlutterLoader loader;

    public FontPrefetchTask(FlutterLoader loader) {
        this.loader = loader;
    }
}
