package com.renletec.s_client

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.os.Binder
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
import org.robolectric.android.controller.ServiceController

/**
 * The start: launches the app's launcher activity under Robolectric and plays the Dart UI's part.
 * -Dcalls holds calls separated by '|', each "channel method [JSON arguments]" or "wait SECONDS"
 * (lets started services run); every reply is printed, then whatever the activity invoked back on a channel.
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
        val services = Services().also { it.activity = activity }
        for (spec in System.getProperty("calls", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = spec.split(Regex("\\s+"), 3)
            if (parts[0] == "wait") {
                println("> $spec")
                settle(parts[1].toLong() * 1000, services) { false }
                continue
            }
            val args = parts.getOrNull(2)?.let { plain(JSONObject(it)) }
            println("> $spec")
            println("< " + call(messenger, parts[0], parts[1], args, services))
        }
        messenger.sentToDart.forEach { println("invoked ${it.method} ${it.arguments}") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val outcome = JUnitCore.runClasses(Start::class.java)
            outcome.failures.forEach { System.err.println(it.trace) }
            System.exit(if (outcome.wasSuccessful()) 0 else 1)
        }

        /** Sends one call the way Dart would and waits up to 20 s for its reply, running started services. */
        fun call(
            messenger: io.flutter.plugin.common.BinaryMessenger, channel: String, method: String, args: Any?,
            services: Services? = null,
        ): String {
            var reply: String? = null
            messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { reply = "success $result" }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    reply = "error $errorCode: $errorMessage"
                }
                override fun notImplemented() { reply = "notImplemented" }
            })
            settle(20_000, services) { reply != null }
            services?.deliver()
            return reply ?: "no reply"
        }

        /** Runs the main looper and, with [services], started services until [done] holds or [millis] pass. */
        fun settle(millis: Long, services: Services?, done: () -> Boolean): Boolean {
            val deadline = System.currentTimeMillis() + millis
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                services?.deliver()
                Thread.sleep(20)
            }
            return done()
        }

        fun plain(value: Any?): Any? = when (value) {
            is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
            is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
            JSONObject.NULL -> null
            else -> value
        }
    }

    /**
     * Plays the system's part for services: runs each start the app asks for on one instance per
     * service. With an [activity], it also answers each screen that activity opens for a result as a
     * user who closes it.
     */
    class Services {
        private val running = HashMap<String, ServiceController<out Service>>()
        private var startId = 0
        var activity: Activity? = null

        init {
            // Android calls no onServiceConnected for a service whose onBind gives null, while
            // Robolectric would call it with null; a plain binder stands for that bind.
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, Ikev2EngineService::class.java), Binder(),
            )
        }

        fun deliver() {
            val app = RuntimeEnvironment.getApplication()
            activity?.let { shadowOf(it) }?.let { screen ->
                val opened = screen.nextStartedActivityForResult
                if (opened != null && opened.requestCode >= 0) screen.receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
            }
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: return
                val name = intent.component?.className ?: continue
                val current = running[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
                @Suppress("UNCHECKED_CAST")
                val controller = current ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                running[name] = controller
                controller.withIntent(intent).startCommand(0, ++startId)
            }
        }
    }
}
