/*
 * Stand-in for Flutter's BinaryMessenger. Instead of encoded messages it keeps the method-call
 * handler per channel name, so a caller can deliver a call the way the Dart side would (send),
 * and records what the platform side sends to Dart (sentToDart).
 */
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<MethodCall> sentToDart = new ArrayList<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    /** Delivers a call from "Dart"; with no handler on the channel the reply is notImplemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) reply.notImplemented(); else handler.onMethodCall(call, reply);
    }
}
