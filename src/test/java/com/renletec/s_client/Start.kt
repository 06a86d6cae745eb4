package com.renletec.s_client

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: launches the app's launcher activity under Robolectric and plays the Dart UI's part.
 * -Dcalls holds calls separated by '|', each "channel method [JSON arguments]"; every reply is
 * printed, then whatever the activity invoked back on a channel.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get() as MainActivity
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        for (spec in System.getProperty("calls", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = spec.split(Regex("\\s+"), 3)
            val args = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
            println("> $spec")
            println("< " + call(messenger, parts[0], parts[1], args))
        }
        messenger.sentToDart.forEach { println("invoked ${it.method} ${it.arguments}") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.exit(if (JUnitCore.runClasses(Start::class.java).wasSuccessful()) 0 else 1)
        }

        /** Sends one call the way Dart would and waits up to 20 s for its reply. */
        fun call(messenger: io.flutter.plugin.common.BinaryMessenger, channel: String, method: String, args: Any?): String {
            var reply: String? = null
            messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"
                }
                override fun notImplemented() { reply = "notImplemented" }
            })
            val deadline = System.currentTimeMillis() + 20_000
            while (reply == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            return reply ?: "no reply"
        }

        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }
}
