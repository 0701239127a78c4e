package io.flutter.plugins.urllauncher;

import android.app.Activity;

/* Stands in for url_launcher_android's WebViewActivity (not served): a plain Activity. */
public class WebViewActivity extends Activity {
}
