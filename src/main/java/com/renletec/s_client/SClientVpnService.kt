package com.renletec.s_client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.IpPrefix
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class SClientVpnService : VpnService(), TunnelCoreHost {

    private var wakeLock: PowerManager.WakeLock? = null
    private var idleRegistered = false

    /**
     * Follows the platform idle-state broadcast: the core is paused when the device enters
     * Doze idle and woken again when it leaves.
     */
    private val idleReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED) return
            val engine = core ?: return
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            runCatching {
                if (pm.isDeviceIdleMode) engine.pause() else engine.wake()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> stopTunnel(
                intent.getStringExtra(EXTRA_STOP_REASON) ?: "사용자가 연결을 해제했습니다.",
                startId,
            )
            ACTION_START -> {
                startForegroundSafely(intent.getStringExtra(EXTRA_SERVER_NAME))
                startTunnel(intent, startId)
            }
        }
        return START_STICKY
    }

    private fun startTunnel(intent: Intent, startId: Int) {
        val request = StartRequest.from(intent)
        synchronized(requestLock) {
            if (startId > lastStartId) lastStartId = startId
            if (running.get() && tunnel.get() != null && request.key == activeRequestKey) {
                publish()
                return
            }
            if (workerRunning && pendingRequest?.request?.key == request.key) return
            sessionSerial += 1
            val serial = sessionSerial
            pendingRequest = QueuedStart(serial, startId, request)
            if (workerRunning) return
            workerRunning = true
        }

        update("connecting")
        message = null
        serverName = request.serverName
        Thread({ drainStartRequests() }, "sclient-tunnel").start()
    }

    private fun isCurrent(serial: Long): Boolean = serial == sessionSerial

    private fun drainStartRequests() {
        while (true) {
            val queued = synchronized(requestLock) {
                val next = pendingRequest ?: run {
                    workerRunning = false
                    return
                }
                pendingRequest = null
                next
            }

            try {
                startTunnelBlocking(queued)
            } catch (e: Throwable) {
                running.set(false)
                if (isCurrent(queued.serial)) {
                    update("error", e.message ?: "VPN을 시작하는 중 오류가 발생했습니다.")
                    notifyTile()
                }
            }
        }
    }

    /** Tear down whatever engines/tunnels are currently running (new-session cleanup). */
    private fun stopRunningSession() {
        running.set(false)
        activeRequestKey = null
        val old = core
        core = null
        liveCore = null
        coreAttached = false
        runCatching { old?.stop() }
        stopIkev2Engine()
        closeTunnel()
        releaseWakeLock()
        unregisterIdleReceiver()
    }

    private fun startTunnelBlocking(queued: QueuedStart) {
        if (!isCurrent(queued.serial)) return
        val request = queued.request
        val split = request.mode
        val packages = request.packages
        val keepAwake = request.keepAwake
        val config = request.config
        val protocol = request.protocol
        val ikev2 = request.ikev2
        val socksPort = request.socksPort
        try {
            // Tear down whatever is running so the next connect starts from a clean slate.
            stopRunningSession()
            update("connecting")
            message = null
            serverName = request.serverName
            val includes = if (split == "allowOnly") packages else emptyList()
            val excludes = if (split == "exclude") packages else emptyList()

            // IKEv2: bring the userspace engine up first; a failure aborts this start.
            if (protocol == "ikev2") {
                val engineFailure = startIkev2Engine(ikev2, socksPort)
                if (engineFailure != null) {
                    BootLog.note("${MainActivity.IKEV2_FAILURE_MARKER}$engineFailure")
                    failStart(engineFailure, queued)
                    return
                }
            }
            protocolName = protocol

            // Preferred path: the tunnel core owns the TUN. Without a core or a config the
            // legacy TUN is opened instead.
            val instance = TunnelCores.create()
            if (instance != null && config != null) {
                val started = try {
                    instance.start(config, includes, excludes, this)
                } catch (e: Throwable) {
                    message = e.message
                    false
                }

                if (started) {
                    if (!isCurrent(queued.serial)) {
                        runCatching { instance.stop() }
                        stopIkev2Engine()
                        closeTunnel()
                        coreAttached = false
                        return
                    }
                    core = instance
                    liveCore = instance
                    coreAttached = true
                    running.set(true)
                    activeRequestKey = request.key
                    connectedSince = System.currentTimeMillis()
                    update("connected")
                    if (keepAwake) acquireWakeLock()
                    registerIdleReceiver()
                    publish()
                    notifyTile()
                    return
                } else {
                    runCatching { instance.stop() }  // release partial resources / handles
                    coreAttached = false
                    val reason = instance.lastError() ?: message
                    failStart(
                        reason ?: "VPN 코어가 설정을 적용하지 못했습니다. 서버 설정을 확인해 주세요.",
                        queued,
                    )
                    return
                }
            }

            if (!openLegacyTun(split, packages)) {
                if (!isCurrent(queued.serial)) {
                    stopIkev2Engine()
                    return
                }
                failStart("", queued)
                return
            }
            if (!isCurrent(queued.serial)) {
                stopIkev2Engine()
                closeTunnel()
                return
            }

            running.set(true)
            activeRequestKey = request.key
            connectedSince = System.currentTimeMillis()
            coreAttached = false
            update(
                "ready",
                if (instance == null) {
                    "터널 인터페이스와 분할 규칙이 준비되었습니다. 프로토콜 코어는 이 빌드에 포함되지 않았습니다."
                } else {
                    "터널 인터페이스와 분할 규칙이 준비되었습니다. 서버 설정이 없어 프로토콜 코어를 시작하지 않았습니다."
                },
            )
            if (keepAwake) acquireWakeLock()
            publish()
            notifyTile()
        } catch (e: Throwable) {
            running.set(false)
            stopIkev2Engine()
            closeTunnel()
            if (isCurrent(queued.serial)) {
                update("error", e.message ?: "VPN을 시작하는 중 오류가 발생했습니다.")
                notifyTile()
                if (!hasPendingRequest()) {
                    stopForegroundCompat()
                    stopSelfResult(queued.startId)
                }
            }
        }
    }

    /**
     * Stand up the userspace IKEv2 engine and wait until it reports the requested loopback
     * SOCKS port. Returns a failure text, or null on success.
     */
    private fun startIkev2Engine(ikev2Json: String?, socksPort: Int): String? {
        if (ikev2Json.isNullOrBlank()) {
            return ""
        }
        if (socksPort !in 1..65535) {
            return "$socksPort)"
        }
        if (!Ikev2UserspaceEngines.isBundled) {
            return ""
        }
        message = ""
        update("connecting", message)
        val account = runCatching { JSONObject(ikev2Json).optNonNullString("") }.getOrNull()
        val certInfo = Ikev2CertInfo.inspect(account)
        BootLog.note("${certInfo.description}")
        val attempt = "ikev2-$socksPort-${System.currentTimeMillis()}"
        ikev2Attempt = attempt
        ikev2StartedEver = true

        Ikev2EngineService.writeStatus(
            this,
            JSONObject().put("state", "dialing").put("attempt", attempt)
                .put("since", System.currentTimeMillis()),
        )

        Ikev2EngineService.requestStart(this, ikev2Json, socksPort, attempt)
        bindIkev2Engine()

        val intendedSocks = "$socksPort"
        val deadline = System.currentTimeMillis() + IKEV2_START_TIMEOUT_MS
        while (System.currentTimeMillis() < deadline) {
            val st = Ikev2EngineService.readStatus(this)
            val statusAttempt = st?.optNonNullString("attempt") ?: ""
            if (statusAttempt != attempt) {
                try {
                    Thread.sleep(200)
                } catch (_: InterruptedException) {
                    break
                }
                continue
            }
            if (st != null) {
                when (st.optNonNullString("state")) {
                    "stopped" -> return ""
                    "connected" -> {
                        val listen = st.optNonNullString("listen").orEmpty()
                        if (listen.isEmpty() || listen == intendedSocks) return null
                        Ikev2EngineService.requestStop(this, attempt)
                        return "$listen)"
                    }
                    "error" -> {
                        Ikev2EngineService.requestStop(this, attempt)
                        val reported = st.optNonNullString("message").orEmpty().ifBlank { "" }
                        val log = st.optNonNullString("log").orEmpty().trim()
                        return if (log.isNotEmpty()) "$reported ($log)" else reported
                    }
                }
            }
            try {
                Thread.sleep(200)
            } catch (_: InterruptedException) {
                break
            }
        }
        Ikev2EngineService.requestStop(this, attempt)
        return ""
    }

    private fun bindIkev2Engine() {
        if (ikev2Binding != null) return
        val conn = object : android.content.ServiceConnection {
            override fun onServiceConnected(
                name: android.content.ComponentName,
                service: android.os.IBinder,
            ) = Unit
            override fun onServiceDisconnected(name: android.content.ComponentName) = Unit
        }
        runCatching {
            bindService(
                Intent(this, Ikev2EngineService::class.java),
                conn,
                Context.BIND_AUTO_CREATE,
            )
            ikev2Binding = conn
        }
    }

    private fun unbindIkev2Engine() {
        val conn = ikev2Binding ?: return
        ikev2Binding = null
        runCatching { unbindService(conn) }
    }

    private fun stopIkev2Engine() {
        unbindIkev2Engine()
        val attempt = ikev2Attempt
        ikev2Attempt = null
        if (attempt != null) {
            Ikev2EngineService.requestStop(this, attempt)
        } else if (ikev2StartedEver && !ikev2CleanedUp) {
            ikev2CleanedUp = true
            Ikev2EngineService.requestStop(this, null)
        }
    }

    override fun context(): Context = this

    override fun openTun(request: TunRequest): Int {
        val builder = Builder()
            .setSession(brandSessionName())
            .setMtu(if (request.mtu in 1280..9000) request.mtu else 1500)
            .setBlocking(false)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        request.addresses.forEach { value ->
            parsePrefix(value)?.let { (address, prefix) ->
                builder.addAddress(address, prefix)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            request.excludeRoutes.forEach { value ->
                val parsed = parsePrefix(value) ?: return@forEach
                try {
                    builder.excludeRoute(
                        IpPrefix(InetAddress.getByName(parsed.first), parsed.second)
                    )
                } catch (_: Exception) {
                    // A malformed exclusion is skipped.
                }
            }
        }

        val routes = request.routes.ifEmpty {
            if (request.addresses.any { it.contains(':') }) {
                listOf("0.0.0.0/0", "::/0")
            } else {
                listOf("0.0.0.0/0")
            }
        }
        routes.forEach { value ->
            val parsed = parsePrefix(value) ?: return@forEach
            try {
                builder.addRoute(parsed.first, parsed.second)
            } catch (_: Exception) {
                // Skip malformed route entries.
            }
        }

        request.dnsServers.forEach { server ->
            if (server.isNotBlank()) {
                try { builder.addDnsServer(server) } catch (_: Exception) { }
            }
        }

        // No usable DNS server given: derive one from the tunnel's own IPv4 subnet.
        if (request.dnsServers.all(String::isBlank)) {
            val fallback = tunDnsFallback(request.addresses)
            if (fallback != null) {
                runCatching { builder.addDnsServer(fallback) }
            }
        }

        val includePackages = request.includePackages.filter { it.isNotBlank() && it != packageName }
        val excludePackages = request.excludePackages.filter { it.isNotBlank() }
        if (includePackages.isNotEmpty()) {
            for (value in includePackages) addPackage(builder, value, allow = true)
        } else {
            for (value in excludePackages) addPackage(builder, value, allow = false)
            if (excludePackages.none { it == packageName }) {
                addPackage(builder, packageName, allow = false)
            }
        }

        val descriptor = builder.establish() ?: throw IllegalStateException("")
        tunnel.getAndSet(descriptor)?.let {
            try { it.close() } catch (_: Exception) { }
        }
        tunnelOwnedByCore = true
        return descriptor.fd
    }

    override fun protect(fd: Int): Boolean {
        // Core sockets must be protected, otherwise they route back into the VPN and loop.
        return super.protect(fd)
    }

    private fun openLegacyTun(mode: String, packages: List<String>): Boolean {
        val builder = Builder()
            .setSession(brandSessionName())
            .setMtu(1_500)
            .addAddress("10.8.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDisallowedApplication(packageName)

        when (mode) {
            "allowOnly" -> Unit
            "exclude" -> packages.forEach { addPackage(builder, it, false) }
            else -> Unit
        }

        val descriptor = if (mode == "allowOnly" && packages.isNotEmpty()) {
            // Allow-list mode does not disallow this application: allowed and disallowed
            // applications cannot be mixed on one builder.
            val allowOnly = Builder()
                .setSession(brandSessionName())
                .setMtu(1_500)
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("1.1.1.1")
            packages.forEach { addPackage(allowOnly, it, true) }
            allowOnly.establish()
        } else {
            builder.establish()
        }
        if (descriptor == null) {
            update("error", "")
            return false
        }
        tunnel.getAndSet(descriptor)?.let {
            try { it.close() } catch (_: Exception) { }
        }
        tunnelOwnedByCore = false
        return true
    }

    private fun addPackage(builder: Builder, packageName: String, allow: Boolean) {
        try {
            if (allow) builder.addAllowedApplication(packageName)
            else builder.addDisallowedApplication(packageName)
        } catch (_: Exception) {
            // A package can disappear between selection and service start; skip it.
        }
    }

    private fun parsePrefix(value: String): Pair<String, Int>? {
        val parts = value.trim().split('/')
        if (parts.size != 2 || parts[0].isBlank()) return null
        val prefix = parts[1].toIntOrNull() ?: return null
        return if (prefix in 0..128) parts[0] to prefix else null
    }

    /** The IPv4 address right after the tunnel's own, if it lies in the same subnet. */
    private fun tunDnsFallback(addresses: List<String>): String? {
        addresses.forEach { value ->
            val parsed = parsePrefix(value) ?: return@forEach
            val ip = parsed.first
            val prefix = parsed.second
            if (':' in ip) return@forEach
            val bytes = ip.split('.').mapNotNull { it.toIntOrNull() }
            if (bytes.size != 4 || bytes.any { it !in 0..255 } || prefix >= 31) {
                return@forEach
            }
            val address = bytes.fold(0) { acc, octet -> (acc shl 8) or octet }
            val mask = (-1) shl (32 - prefix)
            val network = address and mask
            val candidate = address + 1
            if ((candidate and mask) != network) return@forEach
            return listOf(
                (candidate ushr 24) and 0xff,
                (candidate ushr 16) and 0xff,
                (candidate ushr 8) and 0xff,
                candidate and 0xff,
            ).joinToString(".")
        }
        return null
    }

    private fun failStart(reason: String, queued: QueuedStart) {
        running.set(false)
        try { core?.stop() } catch (_: Throwable) { }
        core = null
        liveCore = null
        coreAttached = false
        stopIkev2Engine()
        closeTunnel()
        releaseWakeLock()
        unregisterIdleReceiver()
        if (isCurrent(queued.serial)) {
            update("error", reason)
            publish()
            notifyTile()
            if (!hasPendingRequest()) {
                stopForegroundCompat()
                stopSelfResult(queued.startId)
            }
        }
    }

    private fun hasPendingRequest(): Boolean = synchronized(requestLock) {
        pendingRequest != null
    }

    private fun stopTunnel(reason: String, startId: Int) {
        if (startId in 1 until lastStartId) return
        running.set(false)
        activeRequestKey = null
        synchronized(requestLock) {
            pendingRequest = null
            sessionSerial += 1
        }
        runCatching { core?.stop() }
        core = null
        liveCore = null
        coreAttached = false
        stopIkev2Engine()
        // Also stop the in-process IKEv2 tunnel.
        Ikev2Tunnel.stop(this)
        closeTunnel()
        releaseWakeLock()
        unregisterIdleReceiver()
        update("idle", reason)
        publish()
        notifyTile()
        val stopped = stopSelfResult(startId)
        if (!stopped) return
        stopForegroundCompat()
    }

    private fun closeTunnel() {
        val descriptor = tunnel.getAndSet(null)
        tunnelOwnedByCore = false
        try { descriptor?.close() } catch (_: Exception) { }
    }

    private fun publish() {
        core?.let { engine ->
            try {
                val stats = engine.stats()
                if (stats.size >= 2) {
                    rxBytes = stats[0]
                    txBytes = stats[1]
                }
            } catch (_: Throwable) {
                // Keep the last snapshot.
            }
        }
    }

    private fun registerIdleReceiver() {
        if (idleRegistered) return
        try {
            val filter = IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(idleReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(idleReceiver, filter)
            }
            idleRegistered = true
        } catch (_: Throwable) {
            // Registration is best-effort: a failure here only loses the Doze fast-path.
        }
    }

    private fun unregisterIdleReceiver() {
        if (!idleRegistered) return
        idleRegistered = false
        runCatching { unregisterReceiver(idleReceiver) }
    }

    /**
     * Holds a CPU-only partial wake lock while the tunnel runs with keep-awake on; skipped if
     * one is already held.
     */
    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        runCatching {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            @Suppress("WakelockTimeout")
            val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "sclient:tunnel")
            lock.setReferenceCounted(false)
            lock.acquire()
            wakeLock = lock
        }.onFailure {
            // The lock can be refused; the tunnel keeps running without it.
            BootLog.caught("wake lock", it)
            wakeLock = null
        }
    }

    private fun releaseWakeLock() {
        runCatching {
            if (wakeLock?.isHeld == true) wakeLock?.release()
        }
        wakeLock = null
    }

    /** Session and notification name for the installed build. */
    private fun brandSessionName(): String {
        val name = applicationInfo.packageName
        return when {
            name.contains("") -> ""
            name.contains("devtest") -> "CHINAVPN TEST"
            else -> "CHINAVPN"
        }
    }

    /** The Quick Settings tile mirrors run state. */
    private fun notifyTile() {
        runCatching { SClientTileService.refresh(this) }
    }

    private fun startForegroundSafely(name: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        "",
                        NotificationManager.IMPORTANCE_LOW,
                    ).apply { setShowBadge(false) }
                )
            }
        }

        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, SClientVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        })
            .setContentTitle(brandSessionName())
            .setContentText(name.orEmpty())
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "",
                stopIntent,
            )
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun stopForegroundCompat() {
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onRevoke() {
        stopTunnel("시스템이 VPN 권한을 회수했습니다.", -1)
        super.onRevoke()
    }

    override fun onDestroy() {
        val hasPendingRequest = synchronized(requestLock) {
            pendingRequest != null || workerRunning
        }
        if (hasPendingRequest) {
            // A start is still queued or running; leave its session alone.
            super.onDestroy()
            return
        }
        runCatching { core?.stop() }
        core = null
        liveCore = null
        coreAttached = false
        stopIkev2Engine()
        closeTunnel()
        releaseWakeLock()
        unregisterIdleReceiver()
        running.set(false)
        // Keep a captured error for the UI; otherwise mark the service idle.
        if (phase != "error") update("idle")
        super.onDestroy()
    }

    @Volatile private var activeRequestKey: String? = null
    @Volatile private var pendingRequest: QueuedStart? = null
    @Volatile private var sessionSerial = 0L
    @Volatile private var lastStartId = 0
    @Volatile private var workerRunning = false

    // Attempt id of the IKEv2 engine start that teardown has to stop.
    @Volatile private var ikev2Attempt: String? = null
    // Set once any IKEv2 start was made, so a later teardown still stops the engine once.
    @Volatile private var ikev2StartedEver: Boolean = false
    @Volatile private var ikev2CleanedUp: Boolean = false
    private var ikev2Binding: android.content.ServiceConnection? = null

    private var tunnelOwnedByCore = false
    private val IKEV2_START_TIMEOUT_MS = 45000L

    private val running = AtomicBoolean(false)
    private val requestLock = Object()
    private val tunnel = AtomicReference<ParcelFileDescriptor?>(null)
    private var core: TunnelCore? = null
    companion object {
        const val ACTION_START = "com.renletec.s_client.vpn.START"
        const val ACTION_STOP = "com.renletec.s_client.vpn.STOP"
        /** Loopback SOCKS port the IKEv2 engine has to listen on. */
        const val EXTRA_SOCKS_PORT = "socks_port"
        const val EXTRA_CONFIG = "config"
        const val EXTRA_PROTOCOL = "protocol"
        const val EXTRA_PROTOCOL_NAME = "protocol_name"
        const val EXTRA_IKEV2 = "ikev2"
        const val EXTRA_STOP_REASON = "stop_reason"
        const val EXTRA_ADDRESS = "address"
        const val EXTRA_PORT = "port"
        const val EXTRA_SPLIT_MODE = "split_mode"
        const val EXTRA_PACKAGES = "packages"
        const val EXTRA_SERVER_NAME = "server_name"
        const val EXTRA_KEEP_AWAKE = "keep_awake"

        private const val NOTIFICATION_ID = 22_018

        /** The single notification channel of the VPN service. */
        private const val CHANNEL_ID = "sclient_vpn"

        @Volatile private var phase: String = "idle"
        @Volatile private var message: String? = null
        @Volatile private var coreAttached: Boolean = false
        @Volatile private var rxBytes: Long = 0
        @Volatile private var txBytes: Long = 0
        @Volatile private var connectedSince: Long = 0
        @Volatile private var liveCore: TunnelCore? = null
        @Volatile private var serverName: String? = null
        @Volatile private var protocolName: String? = null

        /** Current state and traffic counters for the UI. */
        fun snapshot(): Map<String, Any?> {
            liveCore?.let { engine ->
                try {
                    val stats = engine.stats()
                    if (stats.size >= 2) {
                        rxBytes = stats[0]
                        txBytes = stats[1]
                    }
                } catch (_: Throwable) { }
            }
            return mapOf(
                "phase" to phase,
                "message" to message,
                "core_attached" to coreAttached,
                "" to rxBytes,
                "" to txBytes,
                "since" to connectedSince,
                "server_name" to serverName,
                "protocol" to protocolName,
                "engine" to if (protocolName == "ikev2") "ikev2-userspace" else "",
            )
        }

        val isActive: Boolean get() = phase == "ready" || phase == "connected"

        private fun update(value: String, reason: String? = null) {
            phase = value
            message = reason
            // Only idle and error end the session clock.
            if (value == "idle" || value == "error") connectedSince = 0
        }

        /** Ask the service to stop. */
        fun requestStop(context: Context) {
            stopWith(context, "사용자가 연결을 해제했습니다.")
        }

        fun stopFromCore(context: Context) {
            stopWith(context, "VPN 코어가 터널을 닫았습니다.")
        }

        private fun stopWith(context: Context, reason: String) {
            val stop = Intent(context, SClientVpnService::class.java)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_STOP_REASON, reason)
            try {
                context.startService(stop)
            } catch (_: Exception) {
                // The service could not be reached; mark idle directly.
                update("idle", reason)
            }
        }

        /**
         * Start the tunnel from the cached profile. Returns false when nothing is cached, the
         * system has not granted VPN consent, or the start is refused.
         */
        fun startFromCache(context: Context): Boolean {
            if (VpnService.prepare(context) != null) return false
            val prefs = context.getSharedPreferences(TILE_PREFS, MODE_PRIVATE)
            val config = prefs.getString("config", null) ?: return false
            val start = Intent(context, SClientVpnService::class.java)
            start.action = ACTION_START
            start.putExtra(EXTRA_CONFIG, config)
            start.putExtra(EXTRA_ADDRESS, prefs.getString("address", "").orEmpty())
            start.putExtra(EXTRA_PORT, prefs.getInt("port", 443))
            start.putExtra(EXTRA_PROTOCOL, prefs.getString("protocol", "vless"))
            start.putExtra(EXTRA_SPLIT_MODE, prefs.getString("split_mode", "all"))
            start.putExtra(EXTRA_SERVER_NAME, prefs.getString("server_name", ""))
            start.putExtra(EXTRA_KEEP_AWAKE, prefs.getBoolean("keep_awake", true))
            start.putExtra(EXTRA_PROTOCOL_NAME, prefs.getString("protocol_name", "vless"))
            start.putExtra(EXTRA_IKEV2, prefs.getString("ikev2", null))
            start.putExtra(EXTRA_SOCKS_PORT, prefs.getInt("socks_port", 0))
            start.putStringArrayListExtra(
                EXTRA_PACKAGES,
                ArrayList(prefs.getStringSet("packages", emptySet()) ?: emptySet()),
            )
            return try {
                context.startService(start)
                true
            } catch (_: Exception) {
                // The system refused the start.
                false
            }
        }

        /** Remember the last start request for the tile. */
        fun cacheForTile(context: Context, values: Map<String, Any?>) {
            val editor = context.getSharedPreferences(TILE_PREFS, MODE_PRIVATE).edit()
            values["config"]?.let { editor.putString("config", it.toString()) }
            values["address"]?.let { editor.putString("address", it.toString()) }
            values["protocol"]?.let { editor.putString("protocol", it.toString()) }
            values["server_name"]?.let { editor.putString("server_name", it.toString()) }
            values["split_mode"]?.let { editor.putString("split_mode", it.toString()) }
            values["keep_awake"]?.let { editor.putBoolean("keep_awake", it == true) }
            values["protocol_name"]?.let { editor.putString("protocol_name", it.toString()) }
            values["ikev2"]?.let { editor.putString("ikev2", it.toString()) }
            (values["socks_port"] as? Number)?.let {
                editor.putInt("socks_port", it.toInt())
            }
            (values["port"] as? Number)?.let { editor.putInt("port", it.toInt()) }
            (values["packages"] as? Collection<*>)?.let { packages ->
                editor.putStringSet("packages", packages.map(Any?::toString).toSet())
            }
            editor.apply()
        }

        /** Preferences file holding the cached start request. */
        const val TILE_PREFS = "sclient_tile"
    }
}
