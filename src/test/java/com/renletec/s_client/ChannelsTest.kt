/*
 * Drives MainActivity's channels the way the Dart UI would: it sends method calls through the
 * activity's binary messenger with Start.call or Start.send and compares the replies as text. Each
 * test sets up platform state through Robolectric shadows, such as the package manager, the
 * notification manager, the power manager or a result delivered to a screen the activity opened.
 * It then checks both the reply and what the activity did in response.
 */
package com.renletec.s_client

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.IntentFilter
import android.provider.Settings
import android.view.WindowManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The sclient/apps and sclient/system channels and vpn's capabilities/prepare, as Dart calls them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity: MainActivity = controller.get()
    private val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger

    /**
     * No Services is passed, so any screen the activity opens stays unanswered unless the test
     * answers it itself.
     */
    private fun call(channel: String, method: String, args: Any? = null) = Start.call(messenger, channel, method, args)

    @Test
    fun capabilitiesAndPrepareReportWhatThisBuildCanDo() {
        val caps = call("sclient/vpn", "capabilities")
        assertTrue(caps, caps.contains("ikev2_userspace=true") && caps.contains("wide=true"))
        // An unknown method answers notImplemented.
        assertEquals("notImplemented", call("sclient/vpn", "nothing"))
    }

    @Test
    fun prepareWaitsForTheConsentScreenAnswer() {
        // send does not wait, so the reply stays null while the consent screen is open.
        val reply = Start.send(messenger, "sclient/vpn", "prepare", null)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(null, reply())
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        // Cancelling the consent screen answers false.
        assertEquals("success false", reply())
        // With no prepare intent the device counts as already consented, so prepare answers true
        // without opening a screen.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
        assertEquals("success true", call("sclient/vpn", "prepare"))
    }

    @Test
    fun appsChannelListsLauncherAppsAndDrawsIcons() {
        val info = ActivityInfo().apply {
            packageName = "com.example.notes"; name = "com.example.notes.Main"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes" }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"; applicationInfo = info.applicationInfo; activities = arrayOf(info)
        })
        // The same launcher entry is listed twice, yet the expected reply holds it only once, next
        // to the app's own entry.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            listOf("com.example.notes", "com.example.notes").map { pkg ->
                android.content.pm.ResolveInfo().apply { activityInfo = info; nonLocalizedLabel = "Notes" }
            },
        )
        val apps = call("sclient/apps", "installedApps")
        assertEquals("success [{package=com.example.notes, label=Notes}, {package=com.renletec.s_client, label=SClient}]", apps)
        shadowOf(app.packageManager).setApplicationIcon("com.example.notes", android.graphics.drawable.ColorDrawable(-0xffff01))
        val icon = call("sclient/apps", "appIcon", mapOf("package" to "com.example.notes"))
        // A byte array's toString starts with "[B", so the prefix shows that the icon came back as
        // bytes.
        assertTrue(icon, icon.startsWith("success [B"))
        assertEquals("success null", call("sclient/apps", "appIcon", mapOf("package" to "com.example.missing")))
        // An unknown package and a missing argument both answer null.
        assertEquals("success null", call("sclient/apps", "appIcon"))
    }

    @Test
    fun bootLogKeepsStartupNotesUntilCleared() {
        assertEquals("success true", call("sclient/system", "noteStartup", mapOf("message" to "dart main")))
        assertTrue(call("sclient/system", "bootLog").contains("dart main"))
        assertEquals("success true", call("sclient/system", "clearBootLog"))
        assertTrue(!call("sclient/system", "bootLog").contains("dart main"))
        // A boot-log note that carries the failure marker is what the ikev2Failure call reads
        // back.
        BootLog.note(MainActivity.IKEV2_FAILURE_MARKER + "auth failed")
        assertTrue(call("sclient/vpn", "ikev2Failure").contains("auth failed"))
    }

    @Test
    fun keepScreenOnAndOpenUrlAct() {
        call("sclient/system", "setKeepScreenOn", mapOf("enabled" to true))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // A null value clears the flag.
        call("sclient/system", "setKeepScreenOn", mapOf("enabled" to null))
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The surrounding spaces are trimmed before the URL is opened.
        assertEquals("success true", call("sclient/system", "openUrl", mapOf("url" to " https://example.com/a ")))
        assertEquals("https://example.com/a", shadowOf(activity).nextStartedActivity.dataString)
        // A file URL and a blank one are refused without opening anything.
        assertEquals("success false", call("sclient/system", "openUrl", mapOf("url" to "file:///etc/passwd")))
        assertEquals("success false", call("sclient/system", "openUrl", mapOf("url" to "  ")))
    }

    @Test
    fun batteryExemptionIsAskedOnceAndAnsweredFromTheRealState() {
        // The answer comes from the power manager, which starts out not exempt.
        assertEquals("success false", call("sclient/system", "isIgnoringBatteryOptimizations"))
        val reply = Start.send(messenger, "sclient/system", "requestIgnoreBatteryOptimizations", null)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.action)
        // The exemption is granted before the result arrives, so the true reply comes from the
        // real state rather than from RESULT_OK.
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals("success true", reply())
        // Once the app is exempt, the request answers true at once; otherwise call would wait for
        // a screen that nobody answers.
        assertEquals("success true", call("sclient/system", "requestIgnoreBatteryOptimizations"))
    }

    @Test
    fun reconnectRequestFromTheLostNoticeIsConsumedOnce() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("success null", call("sclient/system", "showVpnLostNotice", mapOf("detail" to "timeout")))
        // The notice is posted under id 22022.
        val notice = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(22022)
        assertEquals("VPN 연결이 끊겼어요. 눌러서 다시 연결", shadowOf(notice).contentTitle)
        // The tap reaches the running activity through onNewIntent, which then invokes
        // reconnectRequested on the Dart side.
        controller.newIntent(shadowOf(notice.contentIntent).savedIntent)
        assertTrue(messenger.sentToDart.any { it.method == "sclient/system/reconnectRequested" })
        assertEquals("success true", call("sclient/system", "consumeReconnectRequest"))
        // The first call consumes the request, so the second answers false.
        assertEquals("success false", call("sclient/system", "consumeReconnectRequest"))
    }

    @Test
    fun lostNoticeWaitsForTheNotificationPermission() {
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        call("sclient/system", "showVpnLostNotice", mapOf("title" to "lost", "text" to "tap"))
        val manager = shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        // Without the permission, nothing is posted yet.
        assertEquals(0, manager.size())
        // A grant (0 is PERMISSION_GRANTED) for request code 22021 posts the held notice, here
        // with the title that was passed in.
        activity.onRequestPermissionsResult(22021, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), intArrayOf(0))
        assertEquals("lost", shadowOf(manager.getNotification(22022)).contentTitle)
    }

    @Test
    fun installApkChecksThePathAndThenOpensTheInstaller() {
        assertEquals("success true", call("sclient/system", "installerAvailable"))
        // A missing path answers unavailable, and a path to no file answers failed.
        assertTrue(call("sclient/system", "installApk").contains("status=unavailable"))
        assertTrue(call("sclient/system", "installApk", mapOf("path" to "/nowhere.apk")).contains("status=failed"))
        val apk = File(app.cacheDir, "update.apk").apply { writeText("apk") }
        // An existing file without install permission answers permission and opens the
        // unknown-app-sources settings.
        assertTrue(call("sclient/system", "installApk", mapOf("path" to apk.path)).contains("status=permission"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(call("sclient/system", "installApk", mapOf("path" to apk.path)).contains("status=launched"))
        val view = shadowOf(activity).nextStartedActivity
        // The installer is opened with a FileProvider content URI for the cached file, not with
        // its file path.
        assertEquals("content://com.renletec.s_client.fileprovider/cache/update.apk", view.dataString)
    }
}
