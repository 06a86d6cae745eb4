/*
 * Stand-in for the Flutter embedding's FlutterEngine: it only carries the DartExecutor whose
 * binary messenger keeps the registered method-channel handlers.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public FlutterEngine(Context context) {}

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
