package io.flutter.embedding.engine.loader;

import io.flutter.embedding.engine.FlutterJNI;

/* Stands in for the Flutter embedding's FlutterLoader (not served): the loader and its engine interface. */
public class FlutterLoader {
    public final FlutterJNI flutterJNI;

    public FlutterLoader(FlutterJNI flutterJNI) {
        this.flutterJNI = flutterJNI;
    }
}
