package io.flutter.embedding.engine;

import android.graphics.Typeface;

/*
 * Stands in for the Flutter embedding's FlutterJNI (not served; the real one calls into the native
 * engine). prefetchDefaultFontManager loads the platform's default typeface ahead of first use.
 */
public class FlutterJNI {
    public Typeface defaultTypeface;

    public void prefetchDefaultFontManager() {
        defaultTypeface = Typeface.create((String) null, Typeface.NORMAL);
    }
}
