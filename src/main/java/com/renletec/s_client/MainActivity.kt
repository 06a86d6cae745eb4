/*
 * Hosts the Flutter UI and connects it to native VPN, app-list and system features over three
 * method channels registered in configureFlutterEngine. Every channel handler runs inside
 * answer(), so an exception becomes a Dart error reply instead of a crash. Requests that wait on a
 * system screen park their Result or payload in a field: VPN permission, battery exemption, IKEv2
 * consent and notification permission. onActivityResult or onRequestPermissionsResult completes
 * and clears that field. Starting a tunnel first goes through stopOtherVpnsThen, which stops the
 * other active VPN services and polls for up to three seconds before running the start step.
 * Reconnect requests arrive as an intent extra from the lost-connection notification; they are
 * pushed to Dart and also kept as a flag that Dart can poll.
 */
package com.renletec.s_client

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.renletec.s_client.core.SingBoxLog
import com.renletec.s_client.wide.Ovpn3Native
import com.renletec.s_client.wide.WideState
import com.renletec.s_client.wide.WideVpnService

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

/**
 * Holds no tunnel state itself; tunnel state is read from the service and tunnel objects it calls,
 * so the activity can be recreated without losing a connection.
 */
class MainActivity : FlutterActivity() {
    /**
     * Set by prepareVpn while the system VPN consent screen is open and null otherwise. It is read
     * and cleared in onActivityResult so Dart's prepare call gets exactly one reply.
     */
    private var pendingVpnPermission: MethodChannel.Result? = null
    /**
     * Set by requestBatteryExemption only while the exemption dialog is showing. onActivityResult
     * answers it with the real exemption state, then clears it.
     */
    private var pendingBattery: MethodChannel.Result? = null

    // IKEv2 VPN 동의 화면의 결과를 기다리는 중인지 여부.
    private var ikev2ConsentPending = false

    // 재연결 요청을 Dart 에 알리는 채널.
    private var systemChannel: MethodChannel? = null
    /**
     * Stays true until Dart reads it through consumeReconnectRequest, so a reconnect is not lost
     * when the push over systemChannel finds no listener.
     */
    private var pendingReconnect = false

    // 알림 권한을 받은 뒤 띄울 연결 끊김 알림.
    private var pendingLostNotice: LostNotice? = null

    /**
     * Logs before and after super.onCreate so BootLog shows whether startup got past the Flutter
     * setup, which also registers the channels.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        BootLog.note("MainActivity.onCreate")
        try {
            super.onCreate(savedInstanceState)
        } catch (t: Throwable) {
            BootLog.caught("MainActivity.onCreate", t)
            // The failure is only recorded here; rethrowing keeps the normal crash behaviour.
            throw t
        }
        BootLog.note("MainActivity.onCreate returned")
        // Covers a cold start launched from the lost-connection notification, where the reconnect
        // extra is on the launching intent.
        handleReconnectIntent(intent)
    }

    /**
     * Reached when the notification's SINGLE_TOP intent finds this activity already on top of its
     * task.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see the new extras, not the ones
        // from the first launch.
        setIntent(intent)
        handleReconnectIntent(intent)
    }

    /**
     * Acts only when EXTRA_RECONNECT is present and true. It sets the flag and also pushes
     * reconnectRequested, so Dart hears about it either way.
     */
    private fun handleReconnectIntent(target: Intent?) {
        if (target?.getBooleanExtra(EXTRA_RECONNECT, false) == true) {
            // Removing the extra keeps a re-read of the same intent from triggering a second
            // reconnect.
            target.removeExtra(EXTRA_RECONNECT)
            pendingReconnect = true
            // When systemChannel is still null the call is skipped, and the flag alone carries the
            // request.
            runCatching {
                systemChannel?.invokeMethod("reconnectRequested", null)
            }
        }
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        BootLog.note("configureFlutterEngine")
        // 플러그인 등록 중 예외가 나도 아래 MethodChannel 등록은 계속한다.
        try {
            // Plugin registration runs first, and any failure in it is logged and swallowed so the
            // app's own channels below still get registered.
            super.configureFlutterEngine(flutterEngine)
        } catch (t: Throwable) {
            BootLog.caught("flutter plugins", t)
        }
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // Each call is logged under "channel.method", so BootLog entries from answer() show
        // exactly which call failed.
        MethodChannel(messenger, VPN_CHANNEL).setMethodCallHandler { call, result ->
            answer("$VPN_CHANNEL.${call.method}", result) { handleVpnCall(call, result) }
        }
        MethodChannel(messenger, APPS_CHANNEL).setMethodCallHandler { call, result ->
            answer("$APPS_CHANNEL.${call.method}", result) {
                // Package lookups go to AppList; a missing "package" argument is passed on as
                // null.
                when (call.method) {
                    "installedApps" -> result.success(AppList.installedApps(this))
                    "appIcon" -> result.success(AppList.icon(this, call.argument<String>("package")))
                    else -> result.notImplemented()
                }
            }
        }
        // The system channel is also kept in a field, so handleReconnectIntent can push reconnect
        // requests to Dart.
        systemChannel = MethodChannel(messenger, SYSTEM_CHANNEL).apply {
            setMethodCallHandler { call, result ->
                answer("$SYSTEM_CHANNEL.${call.method}", result) { handleSystemCall(call, result) }
            }
        }
    }

    /**
     * 채널 핸들러를 실행하고, 던진 예외는 BootLog 에 남긴 뒤 Dart 에 에러 결과로 돌려준다.
     */
    private fun answer(method: String, result: MethodChannel.Result, block: () -> Unit) {
        // The block is expected to reply through result itself; this wrapper replies only when the
        // block throws.
        try {
            block()
        } catch (t: Throwable) {
            BootLog.caught(method, t)
            // Wrapped because the block may have replied before it threw, and a second reply on
            // the same Result would fail.
            runCatching { result.error("sclient_native", t.message ?: t.javaClass.simpleName, null) }
        }
    }

    /**
     * Dispatches vpn channel calls. Most reply at once, while prepare, start, startIkev2 and
     * startOpenVpn may reply later from a callback or another thread.
     */
    private fun handleVpnCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "capabilities" -> result.success(capabilities())
            "prepare" -> prepareVpn(result)
            "start" -> startVpn(call, result)
            "startIkev2" -> startIkev2(call, result)
            "startOpenVpn" -> startOpenVpn(call, result)
            "wideDiagnostics" -> result.success(wideDiagnostics())
            "wideProfileCheck" -> result.success(wideProfileCheck(call.argument<String>("profile")))
            "status" -> result.success(TunnelRouter.status(this))
            "ikev2Failure" -> result.success(BootLog.lastNote(IKEV2_FAILURE_MARKER))
            "coreLog" -> result.success(SingBoxLog.tail(this, 120))
            "stop" -> {
                // 켜져 있을 수 있는 터널을 모두 내린다.
                Ikev2Tunnel.stop(this)
                // TunnelRouter.stopAll stops IKEv2 again along with the other tunnels. The reply
                // is the status read right after both stop calls.
                TunnelRouter.stopAll(this)
                result.success(TunnelRouter.status(this))
            }
            else -> result.notImplemented()
        }
    }

    /** WIDE 진단 문자열. 예외는 에러 문자열로 바꿔 돌려준다. */
    private fun wideDiagnostics(): String = try {
        // Any exception turns into an "error: ..." string so the Dart side always receives text.
        WideState.diagnostics()
    } catch (t: Throwable) {
        "error: ${t.message ?: t.javaClass.simpleName}"
    }

    /** 번들 엔진으로 .ovpn 프로파일을 점검한다. 엔진이 없으면 사유 문자열을,
     *  빈 프로파일이면 null 을 돌려준다. 예외는 에러 문자열로 바꾼다. */
    private fun wideProfileCheck(profile: String?): String? {
        // A null, empty or whitespace-only profile returns null without touching the native
        // engine.
        if (profile.isNullOrBlank()) return null
        // The bundled check is skipped once an engine instance already exists (peek is non-null).
        // The native check then runs even when isBundled is false.
        if (WideEngines.peek() == null && !WideEngines.isBundled()) {
            return WideEngines.bundledReason()
        }
        // Native failures come back as "error: <message>", or the exception class name when the
        // message is null.
        return runCatching { Ovpn3Native.profileCheck(profile) }
            .getOrElse { "error: ${it.message ?: it.javaClass.simpleName}" }
    }

    /** Flutter 쪽이 읽는 빌드 능력 맵 — 엔진별 가용 여부와 사유, 마지막 IKEv2 인증서 정보. */
    private fun capabilities(): Map<String, Any?> = mapOf(
        "ikev2_userspace" to Ikev2UserspaceEngines.isBundled,
        "ikev2_userspace_reason" to Ikev2UserspaceEngines.bundledReason(),
        "ikev2" to (Ikev2Tunnel.unsupportedReason(this) == null),
        "ikev2_reason" to Ikev2Tunnel.unsupportedReason(this),
        "wide" to WideEngines.isBundled(),
        "wide_reason" to WideEngines.bundledReason(),
        "ikev2_cert" to Ikev2CertInfo.last,
    )

    /**
     * Dispatches system channel calls; every branch replies exactly once.
     */
    private fun handleSystemCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "installerAvailable" -> result.success(declaresInstallPermission())
            "setKeepScreenOn" -> {
                // A missing or null "enabled" argument counts as off and clears the flag.
                val on = call.argument<Boolean>("enabled") == true
                // Window flags may only change on the UI thread. The reply is sent right away
                // without waiting for the change.
                runOnUiThread {
                    if (on) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
                result.success(null)
            }
            "refreshTile" -> {
                // Refreshes the quick-settings tile so it reflects the current state.
                SClientTileService.refresh(this)
                result.success(null)
            }
            "openUrl" -> {
                // The URL is trimmed first, so "  " becomes empty and returns false without trying
                // to open anything.
                val url = call.argument<String>("url")?.trim()
                result.success(if (url.isNullOrEmpty()) false else openUrl(url))
            }
            "requestIgnoreBatteryOptimizations" -> requestBatteryExemption(result)
            "isIgnoringBatteryOptimizations" -> result.success(isIgnoringBatteryOptimizations())
            "clearBootLog" -> {
                BootLog.clear()
                result.success(true)
            }
            "noteStartup" -> {
                // Lets Dart add its own startup steps to the same BootLog as the native ones.
                BootLog.note(call.argument<String>("message") ?: "(dart)")
                result.success(true)
            }
            "bootLog" -> result.success(BootLog.report())
            "consumeReconnectRequest" -> {
                // Read and clear in one step, so each reconnect request is reported to Dart only
                // once.
                val requested = pendingReconnect
                pendingReconnect = false
                result.success(requested)
            }
            "showVpnLostNotice" -> {
                // Missing title or text arguments fall back to the Korean defaults; detail may
                // stay null.
                showVpnLostNotice(
                    call.argument<String>("title") ?: "VPN 연결이 끊겼어요. 눌러서 다시 연결",
                    call.argument<String>("text") ?: "눌러서 다시 연결",
                    call.argument<String>("detail"),
                )
                result.success(null)
            }
            "installApk" -> installApk(call.argument<String>("path"), result)
            else -> result.notImplemented()
        }
    }

    private fun showVpnLostNotice(title: String, text: String, detail: String?) {
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS permission, so
        // without it the notice waits for the permission answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Only one notice is held. A second call made before the answer replaces the first.
            pendingLostNotice = LostNotice(title, text, detail)
            runCatching {
                // The request itself can throw; that is logged and the parked notice simply stays
                // until a later answer.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
            }.onFailure { BootLog.caught("request POST_NOTIFICATIONS", it) }
            return
        }
        postVpnLostNotice(title, text, detail)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Other request codes are passed to super only; only the notification request is handled
        // here.
        if (requestCode != REQUEST_NOTIFICATIONS) return
        val pending = pendingLostNotice ?: return
        pendingLostNotice = null
        // An empty grantResults array, as when the dialog is dismissed, counts as denied and the
        // parked notice is dropped.
        val granted = grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (granted) {
            postVpnLostNotice(pending.title, pending.text, pending.detail)
        }
    }

    private fun postVpnLostNotice(title: String, text: String, detail: String?) {
        // Every failure while building or posting is logged and swallowed. Nothing here reports
        // back to Dart.
        runCatching {
            // This return leaves postVpnLostNotice itself, because the runCatching lambda is
            // inlined.
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // The channel is created only on API 26 and later, and only if it does not exist yet,
            // so user changes to an existing channel are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel(LOST_CHANNEL_ID) == null
            ) {
                NotificationChannel(
                    LOST_CHANNEL_ID,
                    "VPN 상태",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ).apply {
                    description = "VPN 연결이 끊겼을 때 알려 줍니다."
                    manager.createNotificationChannel(this)
                }
            }
            // 알림을 누르면 재연결 표시를 달고 이 화면을 연다.
            val open = Intent(this, MainActivity::class.java).apply {
                // SINGLE_TOP delivers the tap to a running top instance through onNewIntent, while
                // NEW_TASK allows starting from outside an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_RECONNECT, true)
            }
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
            // request code. FLAG_IMMUTABLE stops other apps from changing it.
            val pendingOpen = PendingIntent.getActivity(
                this,
                2,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // For example, text "Tap to reconnect" with detail "timeout" gives "Tap to
            // reconnect\ntimeout" in the expanded view, while the collapsed line shows only the
            // text.
            val full = if (detail.isNullOrBlank()) text else "$text\n$detail"
            val notification = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, LOST_CHANNEL_ID)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(this)
            }.setContentTitle(title)
                .setContentText(text)
                .setStyle(Notification.BigTextStyle().bigText(full))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setAutoCancel(true)
                .setContentIntent(pendingOpen)
                .build()
            // The fixed id replaces any earlier lost notice instead of stacking several.
            manager.notify(LOST_NOTICE_ID, notification)
        }.onFailure { BootLog.caught("showVpnLostNotice", it) }
    }

    override fun onDestroy() {
        // isFinishing tells a real exit apart from a recreation, such as a configuration change,
        // in the log.
        BootLog.note("MainActivity.onDestroy (finishing=${isFinishing})")
        super.onDestroy()
    }

    /** http/https 주소만 시스템 브라우저로 연다. 그 밖의 스킴이나 실패는 false. */
    private fun openUrl(url: String): Boolean {
        // A parse failure or a null result returns false.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return false
        return runCatching {
            // NEW_TASK lets the browser open in its own task.
            val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
            true
        }.getOrElse {
            BootLog.caught("openUrl", it)
            false
        }
    }

    /**
     * 매니페스트에 REQUEST_INSTALL_PACKAGES 선언이 있는지로 앱 안 설치 가능 여부를 판단한다.
     */
    private fun declaresInstallPermission(): Boolean = runCatching {
        // API 33 added the PackageInfoFlags overload; older versions use the deprecated int-flag
        // call.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong()),
            )
        else @Suppress("DEPRECATION") packageManager.getPackageInfo(
            packageName, PackageManager.GET_PERMISSIONS,
        )
        // A null requestedPermissions array counts as not declared.
        info.requestedPermissions?.contains(Manifest.permission.REQUEST_INSTALL_PACKAGES) == true
    }.getOrElse {
        BootLog.caught("declaresInstallPermission", it)
        false
    }

    private fun reportInstall(result: MethodChannel.Result, status: String, message: String? = null) {
        // Dart always gets a map with "status" (unavailable, failed, permission or launched) and
        // "message", which may be null.
        result.success(mapOf("status" to status, "message" to message))
    }

    /** 받은 APK 를 FileProvider 경유로 설치 화면에 넘기고 결과 상태를 돌려준다. */
    private fun installApk(path: String?, result: MethodChannel.Result) {
        // Each early exit below reports its own status and stops, so the result is answered
        // exactly once.
        if (path.isNullOrBlank()) {
            reportInstall(result, "unavailable", "설치 파일 경로가 없습니다.")
            return
        }
        if (!declaresInstallPermission()) {
            reportInstall(result, "unavailable", "이 빌드에서는 앱에서 바로 설치할 수 없습니다. 브라우저로 받아 주세요.")
            return
        }
        val file = File(path)
        // A zero-length file counts as missing, the same as a file that does not exist.
        if (!file.exists() || file.length() <= 0L) {
            reportInstall(result, "failed", "받은 설치 파일을 찾지 못했습니다.")
            return
        }
        // Android 8+: "알 수 없는 앱 설치" 허용 전이면 설정 화면을 열고
        // permission 으로 돌린다.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            // No install is attempted in this call. Dart gets "permission" after the settings
            // screen opens and has to call again once the user allows installs.
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName"),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
                reportInstall(result, "permission", "설정에서 이 앱의 ‘알 수 없는 앱 설치’를 허용해 주세요.")
            } catch (t: Throwable) {
                BootLog.caught("installApk.permission", t)
                reportInstall(result, "failed", "설정 화면을 열지 못했습니다.")
            }
            return
        }
        val uri = try {
            // The authority has to match a FileProvider declared for this package, and the file
            // must lie under a path that provider shares; otherwise this throws and the install
            // fails here.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        } catch (t: Throwable) {
            BootLog.caught("installApk.uri", t)
            reportInstall(result, "failed", "설치 파일을 설치 화면에 넘기지 못했습니다.")
            return
        }
        val viewIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, which it could not read
            // otherwise.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(viewIntent)
            // "launched" only means the installer screen opened, not that the install finished.
            reportInstall(result, "launched")
        } catch (viewError: Throwable) {
            // ACTION_VIEW 가 실패하면 ACTION_INSTALL_PACKAGE 로 한 번 더 시도한다.
            BootLog.caught("installApk.view", viewError)
            // Fallback for devices where ACTION_VIEW finds no handler for the APK type; it passes
            // the same URI with the same grant.
            @Suppress("DEPRECATION")
            val legacy = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                startActivity(legacy)
                reportInstall(result, "launched")
            } catch (installError: Throwable) {
                BootLog.caught("installApk.legacy", installError)
                // The exception class name is added so the failure can be told apart on the Dart
                // side.
                reportInstall(result, "failed", "설치 화면을 열지 못했습니다. (${installError.javaClass.simpleName})")
            }
        }
    }

    private fun isIgnoringBatteryOptimizations(): Boolean {
        // The cast assumes POWER_SERVICE always returns a PowerManager; a mismatch throws, and
        // answer() reports it.
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    /**
     * 배터리 최적화 제외를 요청한다. 결과는 onActivityResult 에서 실제 상태를 읽어 돌려준다.
     */
    private fun requestBatteryExemption(result: MethodChannel.Result) {
        // Already exempt answers true at once without showing any screen.
        if (isIgnoringBatteryOptimizations()) {
            result.success(true)
            return
        }
        // Parked before launching, so onActivityResult can find it when the dialog closes.
        pendingBattery = result
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:$packageName"))
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(intent, REQUEST_BATTERY)
        } catch (_: Exception) {
            // When the direct request screen cannot open, the general optimization list is tried,
            // and the current state (usually false) is returned right away.
            pendingBattery = null
            runCatching {
                startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            // 요청 화면을 못 열면 현재 상태를 그대로 돌려준다.
            result.success(isIgnoringBatteryOptimizations())
        }
    }

    /**
     * VPN 권한이 이미 있으면 true, 아니면 시스템 권한 화면의 결과를 onActivityResult 에서 돌려준다.
     */
    private fun prepareVpn(result: MethodChannel.Result) {
        // VpnService.prepare returns null when this app already holds VPN consent, so no screen is
        // needed.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            result.success(true)
            return
        }
        // 앞서 대기 중이던 요청은 false 로 마감한다.
        pendingVpnPermission?.success(false)
        // The older Result was closed with false just above, so a repeated prepare never leaves an
        // earlier Dart call waiting.
        pendingVpnPermission = result
        try {
            // The answer arrives in onActivityResult under REQUEST_VPN_PERMISSION.
            startActivityForResult(intent, REQUEST_VPN_PERMISSION)
        } catch (_: Exception) {
            pendingVpnPermission = null
            result.success(false)
        }
    }

    private fun startVpn(call: MethodCall, result: MethodChannel.Result) {
        // "server" is a map from Dart; a missing map is treated as empty and then fails the
        // address check below.
        val server = call.argument<Map<String, Any>>("server") ?: emptyMap()
        val address = server["server_address"] as? String
        if (address.isNullOrEmpty()) {
            result.success(errorStatus("서버 주소가 없습니다."))
            return
        }
        // IKEv2 is stopped right away on the caller's thread; PRX and WIDE are handled by
        // stopOtherVpnsThen below.
        Ikev2Tunnel.stop(this)
        val packages = ArrayList<String>(call.argument<List<String>>("packages") ?: emptyList())
        val splitMode = call.argument<String>("split_mode") ?: "all"
        val config = call.argument<String>("config")
        // The default is on: a missing or null keep_awake counts as true, and only an explicit
        // false turns it off.
        val keepAwake = call.argument<Boolean>("keep_awake") != false
        // 타일에서 다시 연결할 수 있도록 마지막 연결 정보를 남긴다.
        if (config != null) {
            // The tile cache is written only when a config is given; without one the last cached
            // connection stays.
            SClientVpnService.cacheForTile(
                this,
                mapOf(
                    "config" to config,
                    "address" to address,
                    "port" to ((server["server_port"] as? Number)?.toInt() ?: 443),
                    "protocol" to server["protocol"],
                    "server_name" to server["server_name"],
                    "split_mode" to splitMode,
                    "packages" to packages,
                    "keep_awake" to keepAwake,
                    "protocol_name" to (call.argument<String>("protocol_name") ?: server["protocol"]),
                    "ikev2" to call.argument<Any>("ikev2"),
                    "socks_port" to call.argument<Any>("socks_port"),
                ),
            )
        }
        val intent = Intent(this, SClientVpnService::class.java).apply {
            action = SClientVpnService.ACTION_START
            putExtra(SClientVpnService.EXTRA_ADDRESS, address)
            // The port falls back to 443 when server_port is missing or not a number; for example
            // 8443.0 becomes 8443.
            putExtra(SClientVpnService.EXTRA_PORT, (server["server_port"] as? Number)?.toInt() ?: 443)
            putExtra(SClientVpnService.EXTRA_PROTOCOL, server["protocol"] as? String)
            putExtra(SClientVpnService.EXTRA_SERVER_NAME, server["server_name"] as? String)
            putExtra(SClientVpnService.EXTRA_SPLIT_MODE, splitMode)
            putExtra(SClientVpnService.EXTRA_CONFIG, config)
            putExtra(SClientVpnService.EXTRA_KEEP_AWAKE, keepAwake)
            putExtra(SClientVpnService.EXTRA_PROTOCOL_NAME, call.argument<String>("protocol_name") ?: server["protocol"] as? String)
            // Optional extras are added only when present, so the service sees them as absent
            // rather than null.
            call.argument<String>("ikev2")?.let { putExtra(SClientVpnService.EXTRA_IKEV2, it) }
            call.argument<Number>("socks_port")?.let { putExtra(SClientVpnService.EXTRA_SOCKS_PORT, it.toInt()) }
            putStringArrayListExtra(SClientVpnService.EXTRA_PACKAGES, packages)
        }
        // 켜져 있는 WIDE 를 먼저 내리고 서비스를 시작한다.
        stopOtherVpnsThen(includePrx = false, includeWide = true) {
            // includePrx is false, so an active SClientVpnService is not stopped first and
            // receives this START intent while it is still running.
            try {
                // API 26 and later require startForegroundService to start a service from a
                // background state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent)
                } else {
                    startService(intent)
                }
            } catch (e: Exception) {
                // The start error is reported as an error status map, so Dart does not get a
                // channel error.
                result.success(errorStatus(e.message ?: "VPN 서비스를 시작하지 못했습니다."))
                return@stopOtherVpnsThen
            }
            SClientTileService.refresh(this)
            // The reply is the service snapshot taken right after the start request, before the
            // tunnel is necessarily up.
            result.success(SClientVpnService.snapshot())
        }
    }

    /**
     * IKEv2 세션을 준비한다. 동의가 필요하면 동의 화면을 띄우고, 터널 기동은
     * onActivityResult 에서 한다. 결과로는 현재 IKEv2 상태를 돌려준다.
     */
    private fun startIkev2(call: MethodCall, result: MethodChannel.Result) {
        // Values of the wrong type in the map become null, except the address, which becomes an
        // empty string.
        val server = call.argument<Map<String, Any?>>("server") ?: emptyMap()
        val request = Ikev2Tunnel.Request(
            // 서버 주소의 앞뒤 공백은 정리한다.
            (server["server_address"] as? String)?.trim().orEmpty(),
            server["xauth_username"] as? String,
            server["xauth_password"] as? String,
            server["preshared_key"] as? String,
            server["server_name"] as? String,
            server["cert_pem"] as? String,
        )
        // Checked after trimming, so an address made only of spaces is rejected.
        if (request.serverAddress.isEmpty()) {
            result.success(errorStatus("IKEv2 서버 주소가 없습니다."))
            return
        }
        // 켜져 있는 PRX·WIDE 를 먼저 내린다.
        stopOtherVpnsThen(includePrx = true, includeWide = true) {
            // A provisioning error replies with the IKEv2 snapshot, not with an errorStatus map.
            val provisioning = Ikev2Tunnel.provision(this, request)
            provisioning.error?.let {
                result.success(Ikev2Tunnel.snapshot())
                return@stopOtherVpnsThen
            }
            provisioning.consent?.let { consentIntent ->
                ikev2ConsentPending = true
                try {
                    // The tunnel is started only after the user accepts, in onActivityResult under
                    // REQUEST_IKEV2_CONSENT.
                    startActivityForResult(consentIntent, REQUEST_IKEV2_CONSENT)
                } catch (_: Exception) {
                    // If the consent screen cannot open, this is treated the same as a denial.
                    ikev2ConsentPending = false
                    Ikev2Tunnel.consentDenied()
                }
            }
            // The reply comes before the consent screen is answered, so the state it reports can
            // still change in onActivityResult.
            result.success(Ikev2Tunnel.snapshot())
        }
    }

    /**
     * WIDE(OpenVPN) 기동 — 엔진이 없거나 쓸 수 없으면 사유를 에러 상태로 돌려준다.
     */
    private fun startOpenVpn(call: MethodCall, result: MethodChannel.Result) {
        // The profile argument comes first; server["ovpn_profile"] is used only when the argument
        // is null.
        val server = call.argument<Map<String, Any?>>("server") ?: emptyMap()
        val profile = call.argument<String>("profile")
            ?: (server["ovpn_profile"] as? String).orEmpty()
        if (profile.isBlank()) {
            result.success(errorStatus("WIDE 프로파일(.ovpn)이 없습니다. 다시 연결해 주세요."))
            return
        }
        // Credentials follow the same order: call arguments first, then the ovpn_ fields in the
        // server map.
        val request = WideRequest(
            server["server_name"] as? String ?: "",
            profile,
            call.argument<String>("username") ?: (server["ovpn_username"] as? String),
            call.argument<String>("password") ?: (server["ovpn_password"] as? String),
            call.argument<String>("split_mode") ?: "all",
            call.argument<List<String>>("packages") ?: emptyList(),
        )
        // 엔진 생성과 연결은 백그라운드 스레드에서 하고, 결과만 UI 스레드에서 돌려준다.
        stopOtherVpnsThen(includePrx = true, includeWide = false, background = true) {
            // This block runs off the UI thread, because background is true, since creating and
            // connecting the engine can block.
            val engine = WideEngines.create()
            if (engine == null) {
                runOnUiThread { result.success(errorStatus("이 빌드에는 WIDE(OpenVPN) 엔진이 포함되어 있지 않습니다.\nPRX 또는 IKEv2로 연결해 주세요.")) }
                return@stopOtherVpnsThen
            }
            if (!engine.isAvailable()) {
                val reason = engine.unavailableReason(this)
                runOnUiThread { result.success(errorStatus(reason ?: "이 빌드에는 WIDE(OpenVPN) 엔진이 포함되어 있지 않습니다.")) }
                return@stopOtherVpnsThen
            }
            // IKEv2 is stopped only after both engine checks pass, so a missing engine leaves a
            // running IKEv2 tunnel up.
            Ikev2Tunnel.stop(this)
            val wideStatus = engine.connect(this, request)
            // The tile refresh and the final reply are moved back to the UI thread.
            runOnUiThread {
                SClientTileService.refresh(this)
                result.success(wideStatus)
            }
        }
    }

    /**
     * 켜져 있는 다른 VPN 을 내리고 최대 3초 동안 꺼지기를 기다린 뒤 then 을 실행한다.
     * background 이면 작업 스레드에서, 아니면 UI 스레드에서 then 을 부른다.
     */
    private fun stopOtherVpnsThen(
        includePrx: Boolean,
        includeWide: Boolean,
        background: Boolean = false,
        then: () -> Unit,
    ) {
        // Only services that are both included and currently active are stopped and waited for.
        val prxUp = includePrx && SClientVpnService.isActive
        val wideUp = includeWide && WideVpnService.isActive()
        // With nothing to stop, then runs right away: on a new thread when background is true,
        // otherwise inline on the calling thread.
        if (!prxUp && !wideUp) {
            if (background) {
                Thread(then, "sclient-vpn-start").start()
            } else {
                then()
            }
            return
        }
        // The stop requests are sent before the wait thread starts, so the polling sees them
        // shutting down.
        if (prxUp) SClientVpnService.requestStop(this)
        if (wideUp) WideEngines.peek()?.stop(this)
        Thread({
            // The loop checks every 80 ms until 3000 ms have passed, at most about 38 checks. If
            // PRX goes down after 200 ms, the loop ends on the third or fourth check.
            val deadline = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < deadline &&
                ((prxUp && SClientVpnService.isActive) ||
                    (wideUp && WideVpnService.isActive()))
            ) {
                try {
                    Thread.sleep(80)
                } catch (_: InterruptedException) {
                    // An interrupt ends the wait early; then still runs.
                    break
                }
            }
            // then runs even if the services are still active after the three seconds.
            if (background) then() else runOnUiThread(then)
        }, "sclient-vpn-switch").start()
    }

    /**
     * Same phase/message shape the Dart side reads from status maps, with zeroed counters and
     * core_attached false.
     */
    private fun errorStatus(message: String): Map<String, Any?> = mapOf(
        "phase" to "error",
        "message" to message,
        "core_attached" to false,
        "rx" to 0,
        "tx" to 0,
    )

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // Cleared before replying, so a duplicate result cannot answer the same Result twice.
            val pending = pendingVpnPermission
            pendingVpnPermission = null
            pending?.success(resultCode == Activity.RESULT_OK)
        } else if (requestCode == REQUEST_BATTERY) {
            // The check and clear happen together, so the Result is answered only once.
            pendingBattery?.let { pending ->
                pendingBattery = null
                pending.success(isIgnoringBatteryOptimizations())
            }
        } else if (requestCode == REQUEST_IKEV2_CONSENT) {
            // Without the flag, for example after the launch failed, the result is ignored, so a
            // stale consent cannot start a tunnel.
            if (ikev2ConsentPending) {
                ikev2ConsentPending = false
                if (resultCode == Activity.RESULT_OK) {
                    Ikev2Tunnel.startProvisioned(this)
                } else {
                    Ikev2Tunnel.consentDenied()
                }
            }
        } else {
            // Other request codes go to FlutterActivity, which passes them on to plugins.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A notice held while the notification permission request is open.
     */
    private data class LostNotice(val title: String, val text: String, val detail: String?)

    companion object {
        /**
         * Shared by this activity and the notification intent, which sets it to request a
         * reconnect.
         */
        const val EXTRA_RECONNECT = "sclient.reconnect"
        /** BootLog 에서 마지막 IKEv2 실패 기록을 찾을 때 쓰는 접두어. */
        const val IKEV2_FAILURE_MARKER = "IKEv2 우회 엔진 실패: "
        /**
         * Each request code is different, so the result callbacks can tell the pending requests
         * apart.
         */
        private const val REQUEST_VPN_PERMISSION = 22017
        private const val REQUEST_IKEV2_CONSENT = 22020
        private const val REQUEST_NOTIFICATIONS = 22021
        private const val REQUEST_BATTERY = 22019
        /**
         * These channel names must match the names the Dart side uses, or its calls go unanswered.
         */
        private const val VPN_CHANNEL = "sclient/vpn"
        private const val APPS_CHANNEL = "sclient/apps"
        private const val SYSTEM_CHANNEL = "sclient/system"
        /**
         * The notification channel is created with this id the first time a lost notice is posted.
         */
        private const val LOST_CHANNEL_ID = "sclient_vpn_status"
        /**
         * One fixed id, so every new lost notice replaces the one before.
         */
        private const val LOST_NOTICE_ID = 22022
    }
}
