/*
 * Runs an IKEv2 VPN that the OS itself manages. provision() checks the device and request, builds
 * a profile, and registers it with VpnManager. It then either returns the system consent intent or
 * starts the session at once; after the user answers, startProvisioned() or consentDenied() is
 * called. The object keeps only volatile phase, message, server name and connect-time fields,
 * which fail(), stop() and status() rewrite. status() is meant to be polled: it maps the
 * framework's profile state (API 33+) or any VPN-transport network (API 30–32) onto the phase, and
 * snapshot() returns that state as a map with fixed keys.
 */
package com.renletec.s_client

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Ikev2VpnProfile
import android.net.NetworkCapabilities
import android.net.VpnManager
import android.net.VpnProfileState
import android.os.Build
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * OS-native IKEv2/IPsec tunnel driven through [VpnManager] with an [Ikev2VpnProfile].
 *
 * The framework owns the actual connection; this object only tracks an in-memory phase that is
 * refreshed from [VpnProfileState] (API 33+) or from VPN transport presence (API 30-32).
 */
object Ikev2Tunnel {
    /**
     * Each entry point that touches VpnManager checks this level first, so older devices never
     * reach the service.
     */
    private const val MIN_API = 30 // VpnManager extension API (API 30, Android 11)

    /**
     * Blank strings are treated like null by buildProfile; a blank username is replaced by a
     * placeholder identity, but only the PSK path accepts that.
     */
    data class Request(
        val serverAddress: String,
        val username: String?,
        val password: String?,
        /**
         * When non-blank this takes precedence over username/password in [buildProfile].
         */
        val presharedKey: String?,
        val serverName: String?,
        /**
         * Optional server-CA PEM used to validate the IKEv2 server certificate.
         */
        val certPem: String? = null,
    )

    /** A non-null [consent] is the system consent intent that has to be shown before [startProvisioned]. */
    class ProvisionResult(val consent: Intent?, val error: String?)

    /**
     * Only fail() sets "error", only provision() sets "preparing", and only status() ever promotes
     * the phase to "connected".
     */
    @Volatile private var phase: String = "idle" // idle | preparing | connecting | connected | error
    /**
     * User-facing text for the current phase; fail() stores the error reason here, and null means
     * there is nothing to show.
     */
    @Volatile private var message: String? = null
    @Volatile private var serverName: String? = null
    /**
     * Wall-clock millis when status() first saw the connected state; fail(), stop() and a detected
     * disconnect reset it to 0, so a reconnect gets a fresh timestamp.
     */
    @Volatile private var since: Long = 0L
    @Volatile private var awaitingConsent = false

    /**
     * Also true for "preparing", so a profile still waiting for consent already counts as active;
     * only idle and error are inactive.
     */
    val isActive: Boolean
        get() = phase == "connected" || phase == "connecting" || phase == "preparing"

    /**
     * Builds a new map on each call; protocol and engine are constants, and core_attached simply
     * mirrors the connected phase.
     */
    fun snapshot(): Map<String, Any?> = mapOf(
        "phase" to phase,
        "message" to message,
        "core_attached" to (phase == "connected"),
        "rx" to 0L, // Framework-managed tunnel: no byte counters are available.
        "tx" to 0L,
        "since" to since,
        "server_name" to serverName,
        "protocol" to "ikev2",
        "engine" to "ikev2-system",
    )

    /**
     * Returns null when OS IKEv2 is usable, otherwise a user-facing reason from the first failing
     * check, in order: API level, IPsec tunnel system feature, VpnManager service.
     */
    fun unsupportedReason(context: Context): String? {
        if (Build.VERSION.SDK_INT < MIN_API) {
            return "이 기기는 Android ${Build.VERSION.RELEASE}(API ${Build.VERSION.SDK_INT})로, OS 내장 IKEv2(VpnManager)는 Android 11 이상에서만 동작합니다."
        }
        if (!context.packageManager.hasSystemFeature(PackageManager.FEATURE_IPSEC_TUNNELS)) {
            return "이 기기에는 IKEv2/IPsec 터널 기능이 없습니다."
        }
        if (context.getSystemService(VpnManager::class.java) == null) {
            return "이 기기에서 VPN 관리 서비스를 사용할 수 없습니다."
        }
        return null
    }

    /**
     * Every failure path calls fail() and returns the same text in ProvisionResult.error, so the
     * stored phase and the returned result agree.
     */
    fun provision(context: Context, request: Request): ProvisionResult {
        unsupportedReason(context)?.let { fail(it); return ProvisionResult(null, it) }
        if (request.serverAddress.isBlank()) {
            fail("IKEv2 서버 주소가 없습니다.")
            return ProvisionResult(null, "IKEv2 서버 주소가 없습니다.")
        }
        // unsupportedReason already required this service, but a null here still skips
        // provisioning and goes to startProvisioned, which reports its own failure.
        val vpnManager = context.getSystemService(VpnManager::class.java)
        // Profile building rejects invalid values by throwing; report them as a failed result.
        val profile = try {
            buildProfile(request)
        } catch (e: IllegalArgumentException) {
            fail("IKEv2 프로파일을 만들지 못했습니다: ${e.message ?: "값이 올바르지 않습니다."}")
            return ProvisionResult(null, "IKEv2 프로파일을 만들지 못했습니다: ${e.message ?: "값이 올바르지 않습니다."}")
        } catch (e: SecurityException) {
            fail("IKEv2 프로파일을 만들 권한이 없습니다: ${e.message ?: "시스템이 거부했습니다."}")
            return ProvisionResult(null, "IKEv2 프로파일을 만들 권한이 없습니다: ${e.message ?: "시스템이 거부했습니다."}")
        }
        // The phase becomes preparing only after the profile has built, so an invalid request goes
        // straight to error without passing through preparing.
        phase = "preparing"; message = null; serverName = request.serverName
        awaitingConsent = false
        val consent = if (vpnManager != null) {
            try {
                // Returns a consent Intent when this app has not yet been approved as a VPN, or
                // null when it has and the profile can start immediately.
                vpnManager.provisionVpnProfile(profile)
            } catch (e: SecurityException) {
                fail("시스템이 IKEv2 프로파일 설치를 허용하지 않았습니다. (다른 VPN 앱이 연결 중이거나 기기 정책으로 막혀 있을 수 있습니다)")
                return ProvisionResult(null, "시스템이 IKEv2 프로파일 설치를 허용하지 않았습니다. (다른 VPN 앱이 연결 중이거나 기기 정책으로 막혀 있을 수 있습니다)")
            } catch (t: Throwable) {
                fail("IKEv2 프로파일을 등록하지 못했습니다: ${t.message ?: t.javaClass.simpleName}")
                return ProvisionResult(null, "IKEv2 프로파일을 등록하지 못했습니다: ${t.message ?: t.javaClass.simpleName}")
            }
        } else {
            null
        }
        if (consent != null) {
            // The framework's consent sheet has to be shown before the profile can be started.
            awaitingConsent = true
            message = "시스템 IKEv2 승인을 기다리는 중입니다."
            // The caller must launch this intent, then call startProvisioned on approval or
            // consentDenied on rejection; meanwhile the phase stays preparing.
            return ProvisionResult(consent, null)
        }
        // Any start failure shows only in the phase and message; this result still carries no
        // error.
        startProvisioned(context)
        return ProvisionResult(null, null)
    }

    /**
     * A successful start only moves the phase to connecting; status() later promotes it to
     * connected.
     */
    fun startProvisioned(context: Context): Map<String, Any?> {
        if (Build.VERSION.SDK_INT < MIN_API) {
            fail("이 기기에서는 OS 내장 IKEv2를 사용할 수 없습니다.")
            return snapshot()
        }
        val vpnManager = context.getSystemService(VpnManager::class.java) ?: run {
            fail("VPN 관리 서비스를 사용할 수 없습니다.")
            return snapshot()
        }
        awaitingConsent = false
        try {
            // From API 33 the session-returning call is used and its return value is dropped; API
            // 30–32 use startProvisionedVpnProfile.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vpnManager.startProvisionedVpnProfileSession()
            } else {
                vpnManager.startProvisionedVpnProfile()
            }
            phase = "connecting"; message = "IKEv2 협상 중…"
        } catch (e: SecurityException) {
            fail("시스템이 IKEv2 연결을 허용하지 않았습니다. (승인이 취소되었거나 다른 VPN이 연결 중일 수 있습니다)")
        } catch (t: Throwable) {
            fail("IKEv2를 시작하지 못했습니다: ${t.message ?: t.javaClass.simpleName}")
        }
        return snapshot()
    }

    /** User denied the framework's consent sheet — nothing was started. */
    fun consentDenied(): Map<String, Any?> {
        awaitingConsent = false
        fail("IKEv2 프로파일 승인이 거부되었습니다.")
        return snapshot()
    }

    /**
     * Local state is reset to idle even when the framework stop call throws or the service is
     * missing.
     */
    fun stop(context: Context) {
        if (Build.VERSION.SDK_INT >= MIN_API) {
            try {
                context.getSystemService(VpnManager::class.java)?.stopProvisionedVpnProfile()
            } catch (_: Throwable) { /* already stopped / never started — nothing to do */ }
        }
        awaitingConsent = false
        phase = "idle"; message = null; since = 0L; serverName = null
    }

    /** Refreshes the in-memory phase from the framework's profile state or VPN transport presence. */
    fun status(context: Context): Map<String, Any?> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val state = context.getSystemService(VpnManager::class.java)
                    ?.getProvisionedVpnProfileState()
                // A null state (no service or no provisioned profile) matches no branch and leaves
                // every field unchanged.
                when (state?.getState()) {
                    VpnProfileState.STATE_CONNECTED -> {
                        // since is written only on the transition into connected, so repeated
                        // polls while connected keep the first timestamp.
                        if (phase != "connected") {
                            phase = "connected"
                            if (since == 0L) since = System.currentTimeMillis()
                        }
                        message = null
                    }
                    VpnProfileState.STATE_CONNECTING -> {
                        // A connecting report never demotes a phase that is already connected.
                        if (phase != "connected") phase = "connecting"
                    }
                    VpnProfileState.STATE_DISCONNECTED -> {
                        // Only connecting or connected become idle; preparing and error are kept,
                        // so an error message is not replaced by a later disconnected report.
                        if (phase == "connected" || phase == "connecting") {
                            phase = "idle"
                            message = "IKEv2 연결이 종료되었습니다."
                            since = 0L
                        }
                    }
                    VpnProfileState.STATE_FAILED -> {
                        // Skipped while idle, so a failed state left after stop() doesn't turn a
                        // stopped tunnel into an error.
                        if (phase != "idle") {
                            fail("IKEv2 협상이 실패했습니다. 서버 주소와 계정 상태를 확인해 주세요.")
                        }
                    }
                }
            } catch (_: Throwable) {
                // State query failures leave the current phase unchanged.
            }
        } else if (Build.VERSION.SDK_INT >= MIN_API) {
            // Before API 33 there is no profile state query — infer from VPN transport presence.
            if (phase == "connected" || phase == "connecting") {
                // Only polled while connecting or connected. Any VPN-transport network on the
                // device counts, not only this profile's. A connecting phase with no VPN network
                // stays connecting, because this API level gives no failure signal.
                val active = vpnTransportActive(context)
                if (active) {
                    if (phase != "connected") { phase = "connected"; if (since == 0L) since = System.currentTimeMillis() }
                    message = null
                } else if (phase == "connected") {
                    phase = "idle"; message = "IKEv2 연결이 종료되었습니다."; since = 0L
                }
            }
        }
        return snapshot()
    }

    /**
     * Example: PSK "k" with a blank username gives identity "vpn" and PSK auth; no PSK, username
     * "u" and a blank password throws. provision() reports these throws, and build()'s own
     * IllegalArgumentException, as a failed result.
     */
    private fun buildProfile(request: Request): Ikev2VpnProfile {
        // The "vpn" placeholder can only reach the PSK path; without a PSK a blank username throws
        // below.
        val username = request.username?.takeIf { it.isNotBlank() } ?: "vpn"
        val builder = Ikev2VpnProfile.Builder(request.serverAddress, username)
            // Opt into automatic NAT-T keepalive and IP family selection; failures are ignored.
            .also { b ->
                try { b.setAutomaticNattKeepaliveTimerEnabled(true) } catch (_: Throwable) {}
                try { b.setAutomaticIpVersionSelectionEnabled(true) } catch (_: Throwable) {}
            }

        // A non-blank PSK takes precedence over username/password.
        val psk = request.presharedKey?.takeIf { it.isNotBlank() }
        if (psk != null) {
            // The key goes to the profile as its UTF-8 bytes.
            builder.setAuthPsk(psk.toByteArray(Charsets.UTF_8))
            return builder.build()
        }
        val identity = request.username?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("IKEv2 사용자 이름이 없습니다.")
        val password = request.password?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("IKEv2 비밀번호가 없습니다.")
        // Optional server-cert trust CA; null when absent or unparsable.
        val serverCa: X509Certificate? = parseRootCa(request.certPem)
        // With a null CA, the framework validates the server certificate against the device's
        // default trust store.
        builder.setAuthUsernamePassword(identity, password, serverCa)
        return builder.build()
    }

    /**
     * Absent, blank, non-PEM or unparsable input yields null instead of an error, which means
     * falling back to default trust. generateCertificate reads only the first certificate in the
     * text.
     */
    private fun parseRootCa(pem: String?): X509Certificate? {
        val clean = pem?.trim().orEmpty()
        if (!clean.contains("BEGIN CERTIFICATE")) return null
        return try {
            val certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(clean.toByteArray(Charsets.UTF_8)))
            certificate as? X509Certificate
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * A missing ConnectivityManager or any exception counts as no VPN, which lets status() treat a
     * connected tunnel as ended.
     */
    private fun vpnTransportActive(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        cm.allNetworks.any { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    } catch (_: Throwable) { false }

    /**
     * Shared error transition for every failure path; clearing since makes a later connection
     * record a new start time.
     */
    private fun fail(reason: String) {
        phase = "error"
        message = reason
        since = 0L
    }
}
