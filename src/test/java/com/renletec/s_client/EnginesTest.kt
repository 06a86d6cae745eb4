/*
 * Starts each VPN engine through the sclient/vpn channel and waits on the phase it reports. The
 * userspace IKEv2 engine runs against a loopback UDP peer, the system IKEv2 path against
 * Robolectric's package features, and the wide engine against a loopback TCP remote named in an
 * OpenVPN profile. Services plays the system's part, so services the app starts get to run between
 * polls. Every test ends by sending stop and letting those services run for one more second.
 */
package com.renletec.s_client

import android.content.pm.PackageManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The IKEv2 engines (userspace through Ikev2EngineService, system through VpnManager) and the wide engine. */
@RunWith(RobolectricTestRunner::class)
class EnginesTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Passed to every call and settle, so services the app starts are created and given their
     * start commands.
     */
    private val services = Start.Services()
    private val messenger: BinaryMessenger =
        Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    @After
    fun stopAll() {
        call("stop")
        // A condition that never holds makes settle run for the full second.
        settle(1_000) { false }
    }

    private fun call(method: String, args: Any? = null) = Start.call(messenger, "sclient/vpn", method, args, services)

    private fun settle(millis: Long, done: () -> Boolean) = Start.settle(millis, services, done)

    /**
     * Binds an ephemeral port and closes it at once, giving a port that was free a moment ago.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /**
     * The server map only selects the protocol; the IKEv2 settings, including the peer address,
     * travel as a JSON string.
     */
    private fun ikev2Start(server: String, socksPort: Int) = call("start", mapOf(
        "server" to mapOf("server_address" to "127.0.0.1", "protocol" to "ikev2"),
        "protocol_name" to "ikev2", "socks_port" to socksPort,
        "ikev2" to """{"server_address":"$server","xauth_username":"u","xauth_password":"p","preshared_key":"k"}""",
    ))

    /** A server that answers one IKE_SA_INIT. */
    private fun answeringPeer() = DatagramSocket(0, InetAddress.getLoopbackAddress()).also { peer ->
        Thread {
            // Handles exactly one datagram; any later one gets no answer.
            val packet = DatagramPacket(ByteArray(2048), 2048)
            peer.receive(packet)
            // The received request is sent back with the byte at offset 19 set to 0x20, as the
            // peer's answer.
            packet.data[19] = 0x20
            peer.send(packet)
        }.start()
    }

    @Test
    fun userspaceIkev2ComesUpWhenTheServerAnswersAndReportsAFailureWhenItRefuses() {
        val peer = answeringPeer()
        val socks = freePort()
        ikev2Start("127.0.0.1:${peer.localPort}", socks)
        // Waits for either outcome, so a failure shows up as the wrong phase rather than as a
        // timeout.
        assertTrue(settle(15_000) { SClientVpnService.snapshot()["phase"] in setOf("ready", "error") })
        assertEquals("ready", SClientVpnService.snapshot()["phase"])
        assertEquals("ikev2-userspace", SClientVpnService.snapshot()["engine"])
        // Once the engine is ready, its SOCKS port accepts a TCP connection.
        Socket("127.0.0.1", socks).close()
        peer.close()
        call("stop")
        assertTrue(settle(5_000) { SClientVpnService.snapshot()["phase"] == "idle" })

        // A UDP port that is bound and closed at once, so nothing answers there.
        val closed = DatagramSocket(0, InetAddress.getLoopbackAddress()).use { it.localPort }
        ikev2Start("127.0.0.1:$closed", freePort())
        assertTrue(settle(15_000) { SClientVpnService.snapshot()["phase"] == "error" })
        // The failure reported after the unanswered start begins with IKE_SA_INIT.
        assertTrue(call("ikev2Failure").startsWith("success IKE_SA_INIT"))
    }

    @Test
    fun ikev2EngineStopsForAStopSentAfterItsStartThoughTheStartRunsLater() {
        val peer = answeringPeer()
        // Both requests are only recorded as started services here. The service is then built by
        // hand from the first one, so its start command runs after the stop was already sent.
        Ikev2EngineService.requestStart(app, """{"server_address":"127.0.0.1:${peer.localPort}"}""", freePort(), "")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Ikev2EngineService.requestStop(app)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // The starts come out in the order they were sent.
        val start = shadowOf(app).nextStartedService
        val stop = shadowOf(app).nextStartedService
        val engine = Robolectric.buildService(Ikev2EngineService::class.java, start).create().startCommand(0, 1)
        assertTrue(settle(15_000) { Ikev2EngineService.readStatus(app)?.optString("state") == "connected" })
        engine.withIntent(stop).startCommand(0, 2)
        // The stop takes effect within its start command, before destroy.
        assertEquals("stopped", Ikev2EngineService.readStatus(app)?.optString("state"))
        engine.destroy()
        peer.close()
    }

    @Test
    fun ikev2WithoutAJsonOrAPortFailsBeforeTheEngine() {
        // No ikev2 JSON is given, so the start fails before the engine service writes any status.
        call("start", mapOf("server" to mapOf("server_address" to "127.0.0.1"), "protocol_name" to "ikev2", "socks_port" to 1080))
        assertTrue(SClientVpnService.snapshot().toString(), settle(5_000) { SClientVpnService.snapshot()["phase"] == "error" })
        assertNull(Ikev2EngineService.readStatus(app))
    }

    @Test
    fun systemIkev2NeedsTheTunnelFeatureAnAddressAndConsent() {
        val args = mapOf("server" to mapOf("server_address" to " 192.0.2.1 ", "preshared_key" to "k",
            "xauth_username" to "u", "xauth_password" to "p"))
        // Without the IPsec tunnels feature, the start fails.
        assertTrue(call("startIkev2", args).contains("phase=error"))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_IPSEC_TUNNELS, true)
        // A blank address fails even with the feature, while the padded address in args is
        // accepted.
        assertTrue(call("startIkev2", mapOf("server" to mapOf("server_address" to "  "))).contains("phase=error"))
        val reply = call("startIkev2", args)
        // No activity is set on services, so no consent screen is answered in this test.
        assertTrue(reply, reply.contains("engine=ikev2-system"))
    }

    @Test
    fun wideConnectsThroughTheProfileAndEndsWhenTheRemoteCloses() {
        // A backlog of 1 is enough for the single client connection the profile makes.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { remote ->
            val profile = "client\nproto tcp\nremote 127.0.0.1 ${remote.localPort}\nauth-user-pass\n" +
                "ifconfig 10.8.0.2 255.255.255.0\nroute 10.9.0.0 255.255.0.0\ndhcp-option DNS 10.8.0.1\n"
            // A null check result means the profile is usable.
            assertEquals("success null", call("wideProfileCheck", mapOf("profile" to profile)))
            call("startOpenVpn", mapOf("profile" to profile, "username" to "u", "password" to "p"))
            remote.accept().use { link ->
                assertTrue(settle(10_000) { call("status").contains("phase=connected") })
                assertTrue(call("wideDiagnostics").contains("CONNECTED"))
                link.getOutputStream().write(ByteArray(5))
                // Five bytes from the remote show up as rx=5 while the phase stays connected.
                assertTrue(settle(5_000) { call("status").let { it.contains("phase=connected") && it.contains("rx=5") } })
            }
            // Closing the link ends the session in the error phase.
            assertTrue(settle(10_000) { call("status").contains("phase=error") })
        }
    }

    @Test
    fun wideRejectsBlankAndUnusableProfilesAndReportsARefusedRemote() {
        assertTrue(call("startOpenVpn", mapOf("profile" to " ")).contains("phase=error"))
        // Each unusable profile gets its own reason in the check reply.
        assertEquals("success profile has no remote", call("wideProfileCheck", mapOf("profile" to "client\ndev tun")))
        assertEquals("success unterminated <ca> block", call("wideProfileCheck", mapOf("profile" to "remote h\n<ca>\nx")))
        assertEquals("success only dev tun is supported, not tap", call("wideProfileCheck", mapOf("profile" to "remote h\ndev tap")))
        val closed = freePort()
        call("startOpenVpn", mapOf("profile" to "client\nproto tcp\nremote 127.0.0.1 $closed\nifconfig 10.8.0.2 255.255.255.0"))
        assertTrue(settle(10_000) { call("status").contains("phase=error") })
        // A refused TCP remote shows up as a transport error in the diagnostics.
        assertTrue(call("wideDiagnostics").contains("TRANSPORT_ERROR"))
        // A build without the engine answers with an error.
        val cached = WideEngines::class.java.getDeclaredField("cached").apply { isAccessible = true }
        val engine = WideEngines.create()
        cached.set(WideEngines, null)
        try {
            assertTrue(call("startOpenVpn", mapOf("profile" to "remote h")).contains("phase=error"))
        } finally {
            cached.set(WideEngines, engine)
        }
    }
}
