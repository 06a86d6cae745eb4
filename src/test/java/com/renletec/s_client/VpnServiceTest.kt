/*
 * Robolectric tests that call the VPN method channel on a set-up MainActivity's messenger and
 * click the tile service, then poll SClientVpnService.snapshot() until its phase settles. After
 * each start or stop the test calls services.deliver() before waiting. The @After hook requests a
 * stop and delivers again, so a tunnel left running by a failing test is asked to stop before the
 * next one.
 */
package com.renletec.s_client

import android.content.Intent
import io.flutter.plugin.common.BinaryMessenger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** sclient/vpn start/status/stop through SClientVpnService with the libbox core, and the tile. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The tun inbound has one IPv4 /30 address and MTU 1400. route.auto_detect_interface makes the
     * core monitor the default interface, and the first test looks for those log lines in coreLog.
     */
    private val config = """{"log":{"level":"info"},"inbounds":[{"type":"tun","interface_name":"tun0",
        "mtu":1400,"address":["172.19.0.1/30"],"auto_route":true}],"outbounds":[{"type":"direct"}],
        "route":{"auto_detect_interface":true}}"""

    @After
    fun stopService() {
        SClientVpnService.requestStop(app)
        services.deliver()
    }

    private fun messenger(): BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    private val services = Start.Services()

    /**
     * Waits through Start.settle, with a limit of 15_000, for any listed phase, then returns a
     * fresh snapshot. Listing "error" ends the wait early on a failed start, so the caller's
     * assertEquals shows the error phase instead of waiting out the limit.
     */
    private fun waitForPhase(vararg phases: String): Map<String, Any?> {
        Start.settle(15_000, services) { SClientVpnService.snapshot()["phase"] in phases }
        return SClientVpnService.snapshot()
    }

    @Test
    fun startStatusStopRunTheLibboxCoreThroughTheService() {
        val messenger = messenger()
        val args = mapOf("server" to mapOf("server_address" to "127.0.0.1", "server_name" to "home",
            "protocol" to "vless"), "config" to config, "split_mode" to "exclude", "packages" to listOf("com.example.x"))
        assertTrue(Start.call(messenger, "sclient/vpn", "start", args).startsWith("success {phase="))
        services.deliver()
        assertEquals("connected", waitForPhase("connected", "error")["phase"])
        val status = Start.call(messenger, "sclient/vpn", "status", null)
        // The request names protocol vless, yet status must report protocol=prx, so the reported
        // protocol does not come from that field.
        assertTrue(status, status.contains("phase=connected") && status.contains("protocol=prx"))
        val log = Start.call(messenger, "sclient/vpn", "coreLog", null)
        assertTrue(log, log.contains("default interface"))
        Start.call(messenger, "sclient/vpn", "stop", null)
        services.deliver()
        assertEquals("idle", waitForPhase("idle")["phase"])
    }

    @Test
    fun tileStartsFromTheCachedRequestAndStopsARunningTunnel() {
        val messenger = messenger()
        Start.call(messenger, "sclient/vpn", "start", mapOf("server" to mapOf("server_address" to "127.0.0.1"), "config" to config))
        Start.call(messenger, "sclient/vpn", "stop", null)
        services.deliver()
        assertEquals("idle", waitForPhase("idle")["phase"])
        assertEquals("success null", Start.call(messenger, "sclient/system", "refreshTile", null))
        val tile = Robolectric.buildService(SClientTileService::class.java).create().get()
        // With Robolectric's default prepare result, VpnService.prepare returns an intent, which
        // means VPN consent is still needed, so this click starts no service. The null result set
        // next stands for consent already given.
        tile.onClick()
        assertEquals(null, shadowOf(app).peekNextStartedService())
        ShadowVpnService.setPrepareResult(null)
        tile.onClick()
        services.deliver()
        assertEquals("connected", waitForPhase("connected", "error")["phase"])
        tile.onClick()
        services.deliver()
        assertEquals("idle", waitForPhase("idle")["phase"])
    }

    @Test
    fun startWithoutAnAddressOrCachedConfigStartsNothing() {
        assertTrue(Start.call(messenger(), "sclient/vpn", "start", mapOf("config" to config)).contains("phase=error"))
        // No server address was given, so no request was cached, and starting from the cache
        // reports false without starting a service.
        assertEquals(false, SClientVpnService.startFromCache(app))
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
