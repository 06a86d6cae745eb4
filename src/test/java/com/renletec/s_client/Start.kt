package com.renletec.s_client

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Binder
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.io.File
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
import org.robolectric.shadows.ShadowVpnService

/**
 * The start: launches the app's launcher activity under Robolectric and plays the Dart UI's part.
 * -Dcalls holds calls separated by '|', each "channel method [JSON arguments]" ($CACHE stands for the
 * app's cache dir) or a step: "wait SECONDS" (lets started services run), "accept" (the user accepts
 * screens and permission requests from then on), "feature NAME" (the device declares it), "notice ID"
 * (prints and taps a posted notice), "tile" (clicks the quick-settings tile) or "download FILE"
 * (copies FILE into the cache dir). Every reply is printed, then whatever the activity invoked back on a channel.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        // The system serves an installed app's icon from its manifest.
        shadowOf(context.packageManager).setApplicationIcon(context.packageName, context.getDrawable(context.applicationInfo.icon))
        val controller = Robolectric.buildActivity(type, launch).setup()
        val activity = controller.get() as MainActivity
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        val services = Services().also { it.activity = activity }
        val tile by lazy { Robolectric.buildService(SClientTileService::class.java).create().get() }
        for (spec in System.getProperty("calls", "").split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
            val parts = spec.split(Regex("\\s+"), 3)
            println("> $spec")
            when (parts[0]) {
                "wait" -> settle(parts[1].toLong() * 1000, services) { false }
                "accept" -> services.accept = true
                "feature" -> shadowOf(context.packageManager).setSystemFeature(parts[1], true)
                "download" -> println("< " + File(parts[1]).copyTo(File(context.cacheDir, File(parts[1]).name), true))
                "notice" -> {
                    val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(parts[1].toInt())
                    if (notice == null) {
                        println("< no notice")
                        continue
                    }
                    println("< ${shadowOf(notice).contentTitle}: ${shadowOf(notice).contentText}")
                    // The tap reaches the SINGLE_TOP activity on top through onNewIntent.
                    controller.newIntent(shadowOf(notice.contentIntent).savedIntent)
                }
                "tile" -> {
                    tile.onStartListening()
                    tile.onClick()
                    services.deliver()
                    println("< tile " + listOf("unavailable", "inactive", "active")[tile.qsTile.state])
                }
                else -> {
                    val args = parts.getOrNull(2)?.let { plain(JSONObject(it.replace("\$CACHE", context.cacheDir.path))) }
                    println("< " + call(messenger, parts[0], parts[1], args, services))
                }
            }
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
            val reply = send(messenger, channel, method, args)
            settle(20_000, services) { reply() != null }
            services?.deliver()
            return reply() ?: "no reply"
        }

        /** Sends one call the way Dart would; the returned function reads its reply, null until it comes. */
        fun send(messenger: io.flutter.plugin.common.BinaryMessenger, channel: String, method: String, args: Any?): () -> String? {
            var reply: String? = null
            // As with Flutter's, a reply made off the main thread throws and never reaches Dart.
            fun answer(text: String) {
                check(Looper.myLooper() == Looper.getMainLooper()) { "reply to $method off the main thread" }
                reply = text
            }
            messenger.send(channel, MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) = answer("success $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    answer("error $errorCode: $errorMessage")
                override fun notImplemented() = answer("notImplemented")
            })
            return { reply }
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
     * service. With an [activity], it also answers each screen that activity opens for a result and
     * each permission it requests as a user who closes or denies them, or, once [accept] is set, as
     * one who accepts (and then allows installs once the unknown-app-sources settings open).
     */
    class Services {
        private val running = HashMap<String, ServiceController<out Service>>()
        private var startId = 0
        var activity: Activity? = null
        var accept = false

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
                if (opened != null && opened.requestCode >= 0) {
                    // A permission request is a screen too; closing it without an answer denies.
                    if (accept) screen.receiveResult(opened.intent, Activity.RESULT_OK, accepted(opened.intent))
                    else screen.receiveResult(opened.intent, Activity.RESULT_CANCELED, null)
                }
                if (accept && screen.nextStartedActivity?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                    shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                }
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

        /** Records what the system does when the user accepts the screen opened with [intent]; returns its answer. */
        private fun accepted(intent: Intent): Intent? {
            val app = RuntimeEnvironment.getApplication()
            if (VpnService.prepare(app)?.filterEquals(intent) == true) ShadowVpnService.setPrepareResult(null)
            if (intent.action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
            }
            val names = intent.getStringArrayExtra(PERMISSION_NAMES) ?: return null
            shadowOf(app).grantPermissions(*names)
            return Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra(PERMISSION_RESULTS, IntArray(names.size) { PackageManager.PERMISSION_GRANTED })
        }

        private companion object {
            // The extras through which the system's permission screen answers Activity.requestPermissions.
            const val PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            const val PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        }
    }
}
