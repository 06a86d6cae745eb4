/*
 * Stand-in for the Flutter embedding's FlutterActivity (not served by any registry). It is a plain
 * Activity: onCreate builds a FlutterEngine and hands it to configureFlutterEngine, where the app
 * registers its method channels. No Dart code runs; the start runner and tests call the channels.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /** Registers plugins in the real embedding; this stand-in has none. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
