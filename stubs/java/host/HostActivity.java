package host;

import android.app.Activity;

/* Stands in for the Flutter embedding's FlutterActivity (not served): a plain Activity. */
public class HostActivity extends Activity {
}
