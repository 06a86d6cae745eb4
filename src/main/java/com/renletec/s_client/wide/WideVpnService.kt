/*
 * Runs one native OpenVPN session at a time inside a VpnService. The companion's start stores the
 * request in pending and starts the service; onStartCommand takes it, stops any earlier session,
 * creates the native handle with an Ovpn3TunBridge and gives the blocking connect to a worker
 * thread. When connect returns, the worker reports the outcome to WideState and destroys the
 * handle.
 */
package com.renletec.s_client.wide

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Build

import com.renletec.s_client.WideRequest

/**
 * VpnService that runs one OpenVPN 3 session: it creates the native client with an
 * Ovpn3TunBridge, runs the blocking connect on its own thread and reports into WideState.
 */
class WideVpnService : VpnService() {

    @Volatile private var handle: Long = 0L
    private var bridge: Ovpn3TunBridge? = null
    private var worker: Thread? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            stopSession()
            stopSelf()
            return START_NOT_STICKY
        }
        // The intent carries no extras. The request comes through pending and is then cleared, so
        // a later start command with no new start call does nothing.
        val request = pending ?: return START_NOT_STICKY
        pending = null
        stopSession()
        val tunBridge = Ovpn3TunBridge(this, request.serverName, request.splitMode, request.packages)
        val created = Ovpn3Native.create(
            request.profile,
            request.username,
            request.password,
            tunBridge,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU,
        )
        if (created == 0L) {
            WideState.fail(Ovpn3Native.lastCreateError() ?: "WIDE 프로파일을 읽지 못했습니다.")
            stopSelf()
            return START_NOT_STICKY
        }
        handle = created
        bridge = tunBridge
        running = true
        // The lambda reads the field when it is called, so it gives the current handle, or 0 after
        // the session has ended.
        WideState.rememberCredentials(request.username.orEmpty(), request.password.orEmpty()) { handle }
        worker = Thread({ run(created, tunBridge) }, "sclient-wide").also { it.start() }
        return START_NOT_STICKY
    }

    private fun run(session: Long, tunBridge: Ovpn3TunBridge) {
        // While connect blocks, the engine's counters are polled once a second.
        val poller = Thread({
            try {
                while (true) {
                    Thread.sleep(1000)
                    val counters = runCatching { Ovpn3Native.stats(session) }.getOrNull()
                    // A stats call that throws, or one that returns fewer than two counters, skips
                    // that second.
                    if (counters != null && counters.size >= 2) WideState.onStats(counters[0], counters[1])
                }
            } catch (_: InterruptedException) {
            }
        }, "sclient-wide-stats").also { it.start() }
        // A throw becomes a two-item failure. A non-null array means the session failed and null
        // means it ended cleanly. For example, ["ERROR", "timeout"] is reported as "ERROR:
        // timeout" and ["ERROR", ""] as "ERROR".
        val result = runCatching { Ovpn3Native.connect(session) }.getOrElse { arrayOf("ERROR", it.message.orEmpty()) }
        poller.interrupt()
        // Joining the poller ensures that no stats arrive after the outcome has been reported.
        poller.join()
        tunBridge.forceCloseIfOpen()
        // An error already in WideState is kept, not overwritten.
        if (result != null && WideState.phase != "error") {
            WideState.fail(result.filter { it.isNotBlank() }.joinToString(": "))
        } else if (result == null) {
            WideState.idle(null)
        }
        synchronized(this) {
            // If a newer session's handle was stored meanwhile, that session's handle, bridge and
            // running flag are left alone.
            if (handle == session) {
                Ovpn3Native.destroy(session)
                handle = 0L
                bridge = null
                running = false
            }
        }
    }

    private fun stopSession() {
        val session = handle
        if (session != 0L) Ovpn3Native.stop(session)
        // Waits at most 5 s. The worker destroys the handle itself once connect returns.
        worker?.join(5000)
        worker = null
    }

    override fun onDestroy() {
        stopSession()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_STOP = "com.renletec.s_client.wide.STOP"

        @Volatile private var pending: WideRequest? = null
        @Volatile private var running = false

        fun start(context: Context, request: WideRequest) {
            pending = request
            context.startService(Intent(context, WideVpnService::class.java))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, WideVpnService::class.java).setAction(ACTION_STOP))
        }

        fun isActive(): Boolean = running
    }
}
