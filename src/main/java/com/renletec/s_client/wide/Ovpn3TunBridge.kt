/*
 * Drives an Android VpnService.Builder through a sequence of configuration calls and turns it into
 * a raw TUN file descriptor. newBuilder resets the state and creates the builder. Address, route,
 * gateway, DNS, MTU and session calls then change that builder. establish applies per-app split
 * tunneling and detaches the descriptor. The builder and the IPv6 and default-route flags are
 * shared between these calls, so later calls can skip routes that are already present or unusable.
 * Failures go to lastError instead of being thrown, and many calls report success anyway so setup
 * can continue.
 */
package com.renletec.s_client.wide

import android.net.VpnService
import android.os.ParcelFileDescriptor

/**
 * OpenVPN 3 코어가 사용하는 TUN(Android VpnService) 브리지.
 *
 * 코어가 이 클래스의 메서드를 이름으로 호출하므로 메서드명/시그니처를 바꾸면 안 된다.
 */
class Ovpn3TunBridge(
    private val service: VpnService,
    private val sessionName: String,
    private val splitMode: String,
    packages: List<String>,
) {

    /**
     * Null until newBuilder succeeds, and newBuilder replaces it on each call; most configuration
     * methods return false while it is null.
     */
    private var builder: VpnService.Builder? = null
    /**
     * -1 means no interface is held; otherwise this is the detached descriptor from establish.
     */
    private var establishedFd: Int = -1
    /**
     * IPv6 routes in addRoute and rerouteGateway are skipped until an IPv6 address has been added.
     */
    private var hasIpv6Address = false
    private var hasDefaultRoute4 = false
    private var hasDefaultRoute6 = false
    private var lastError: String? = null

    /**
     * At most one of the two lists is non-empty, chosen by splitMode, with blank names dropped;
     * "exclude" with ["a", " "] gives excludePackages ["a"] and an empty includePackages.
     */
    private val includePackages: List<String> = if (splitMode == "allowOnly") packages.filter { it.isNotBlank() } else emptyList()
    private val excludePackages: List<String> = if (splitMode == "exclude") packages.filter { it.isNotBlank() } else emptyList()

    fun getEstablishedFd(): Int = establishedFd
    fun lastError(): String? = lastError

    // ──────────────── TUN 구성 ────────────────

    fun newBuilder(): Boolean = try {
        // Clears the flags from a previous session before building a new one.
        establishedFd = -1
        hasIpv6Address = false
        hasDefaultRoute4 = false
        hasDefaultRoute6 = false
        val b = service.Builder()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) b.setMetered(false)
        b.setSession(sessionName)
        // Each family is wrapped separately so a failure on one does not skip the other.
        try { b.allowFamily(android.system.OsConstants.AF_INET) } catch (_: Throwable) {}
        try { b.allowFamily(android.system.OsConstants.AF_INET6) } catch (_: Throwable) {}
        try { b.setUnderlyingNetworks(null) } catch (_: Throwable) {}
        // In allowOnly mode bypass stays off.
        if (splitMode != "allowOnly") {
            try { b.allowBypass() } catch (_: Throwable) {}
        }
        builder = b
        true
    } catch (t: Throwable) {
        lastError = t.message ?: t.javaClass.simpleName
        false
    }

    fun addAddress(address: String?, prefix: Int, gateway: String?, ipv6: Boolean): Boolean {
        val addr = address?.trim().orEmpty()
        // The 0..128 check is shared by both families, so an IPv4 /64 passes here and fails inside
        // the builder's catch.
        if (addr.isEmpty() || prefix !in 0..128) return false
        val b = builder ?: return false
        return try {
            b.addAddress(addr, prefix)
            if (ipv6) hasIpv6Address = true
            true
        } catch (t: Throwable) {
            lastError = "주소 $addr/$prefix 를 적용하지 못했습니다: ${t.message}"
            false
        }
    }

    fun addRoute(address: String?, prefix: Int, metric: Int, ipv6: Boolean): Boolean {
        val addr = address?.trim().orEmpty()
        if (addr.isEmpty() || prefix !in 0..128) return false
        val b = builder ?: return false
        // Reports success without adding, so IPv6 routes are dropped silently when no IPv6 address
        // exists.
        if (ipv6 && !hasIpv6Address) return true
        return try {
            b.addRoute(addr, prefix)
            if (prefix == 0) {
                if (ipv6) hasDefaultRoute6 = true else hasDefaultRoute4 = true
            }
            true
        } catch (t: Throwable) {
            lastError = "라우트 $addr/$prefix 를 적용하지 못했습니다: ${t.message}"
            // A route failure is recorded but still returns true, so setup continues.
            true
        }
    }

    fun excludeRoute(address: String?, prefix: Int, metric: Int, ipv6: Boolean): Boolean {
        // excludeRoute needs API 33; on older versions the call is accepted and nothing is
        // applied.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return true
        val addr = address?.trim().orEmpty()
        if (addr.isEmpty() || prefix !in 0..128) return false
        val b = builder ?: return false
        return try {
            b.excludeRoute(android.net.IpPrefix(java.net.InetAddress.getByName(addr), prefix))
            true
        } catch (t: Throwable) {
            lastError = "제외 라우트 $addr/$prefix 를 적용하지 못했습니다: ${t.message}"
            true
        }
    }

    fun rerouteGateway(ipv4: Boolean, ipv6: Boolean, flags: Int): Boolean {
        val b = builder ?: return false
        return try {
            if (ipv4 && !hasDefaultRoute4) { b.addRoute("0.0.0.0", 0); hasDefaultRoute4 = true }
            // The IPv6 default route is added only when an IPv6 address is present, the same rule
            // addRoute follows.
            if (ipv6 && hasIpv6Address && !hasDefaultRoute6) { b.addRoute("::", 0); hasDefaultRoute6 = true }
            true
        } catch (t: Throwable) {
            lastError = "기본 게이트웨이를 설정하지 못했습니다: ${t.message}"
            false
        }
    }

    fun setDnsOptions(servers: Array<out String>?, searchDomains: Array<out String>?): Boolean {
        val b = builder ?: return false
        // A failing server only overwrites lastError and the loop goes on, so the method returns
        // true whenever a builder exists.
        for (server in servers.orEmpty()) {
            val cleaned = server.trim()
            if (cleaned.isEmpty()) continue
            try {
                b.addDnsServer(cleaned)
            } catch (t: Throwable) {
                lastError = "DNS $cleaned 를 적용하지 못했습니다: ${t.message}"
            }
        }
        for (domain in searchDomains.orEmpty()) {
            val cleaned = domain.trim()
            if (cleaned.isEmpty()) continue
            try { b.addSearchDomain(cleaned) } catch (_: Throwable) {}
        }
        return true
    }

    fun setMtu(mtu: Int): Boolean {
        val b = builder ?: return false
        // Values outside 1280..9000 fall back to 1500; for example 576 and 9001 both become 1500,
        // and 1400 is kept.
        val valueMtu = if (mtu in 1280..9000) mtu else 1500
        try {
            b.setMtu(valueMtu)
        } catch (t: Throwable) {
            lastError = "MTU $valueMtu 를 적용하지 못했습니다: ${t.message}"
        }
        return true
    }

    fun setSessionName(name: String?): Boolean {
        val b = builder ?: return false
        try {
            // A null or blank name falls back to the constructor's sessionName.
            b.setSession(name?.takeIf { it.isNotBlank() } ?: sessionName)
        } catch (_: Throwable) {}
        return true
    }

    fun allowFamily(af: Int, allow: Boolean): Boolean {
        // Only allowing a family is applied; allow=false is accepted with no change.
        if (!allow) return true
        val b = builder ?: return true
        try { b.allowFamily(af) } catch (_: Throwable) {}
        return true
    }

    fun establish(): Int {
        val b = builder ?: return -1
        // Package lists are applied here, just before establish, instead of in newBuilder.
        applySplitTunneling(b)
        return try {
            val pfd = b.establish()
            if (pfd == null) {
                lastError = "VPN 인터페이스를 만들지 못했습니다. 다른 VPN 앱이 연결 중인지 확인해 주세요."
                -1
            } else {
                // detachFd hands ownership of the descriptor to this class; it stays open until
                // forceCloseIfOpen adopts and closes it.
                establishedFd = pfd.detachFd()
                establishedFd
            }
        } catch (t: Throwable) {
            lastError = t.message ?: t.javaClass.simpleName
            -1
        }
    }

    fun establishLite() {}

    fun persist(): Boolean = false

    fun teardown(disconnect: Boolean) {
        // Forgets the descriptor without closing it.
        establishedFd = -1
    }

    /** 열린 TUN FD가 있으면 닫는다. */
    fun forceCloseIfOpen() {
        val f = establishedFd
        // Cleared before closing, so a second call finds -1 and closes nothing.
        establishedFd = -1
        if (f >= 0) {
            // establish() 에서 얻은 FD는 detachFd 로 raw int 로만 갖고 있다 —
            // ParcelFileDescriptor 로 다시 감싸 닫는다.
            try {
                ParcelFileDescriptor.adoptFd(f).close()
            } catch (_: Throwable) { /* ignore */ }
        }
    }

    // ──────────────── 소켓 보호 / 텔레메트리 (코어 → 앱) ────────────────

    fun protectSocket(fd: Int, remote: String?, ipv6: Boolean): Boolean = try {
        // protect keeps this socket's traffic out of the tunnel; an exception is reported as
        // false.
        service.protect(fd)
    } catch (_: Throwable) {
        false
    }

    fun setRemoteAddress(address: String?, ipv6: Boolean): Boolean = true

    fun onEvent(name: String?, info: String?, error: Boolean, fatal: Boolean) {
        WideState.onCoreEvent(name, info, error, fatal)
    }

    fun onLog(text: String?) {
        WideState.onCoreLog(text)
    }

    // ──────────────── 내부 ────────────────

    private fun applySplitTunneling(b: VpnService.Builder) {
        // allowOnly mode adds only allowed apps and returns, because Android rejects mixing
        // allowed and disallowed lists on one builder.
        if (includePackages.isNotEmpty()) {
            for (pkg in includePackages) {
                try { b.addAllowedApplication(pkg) } catch (_: Throwable) {}
            }
            return
        }
        for (pkg in excludePackages) {
            try { b.addDisallowedApplication(pkg) } catch (_: Throwable) {}
        }
        // In exclude or other modes the app's own package is always disallowed; if it is already
        // in excludePackages it is not added a second time.
        if (excludePackages.contains(service.packageName)) return
        try { b.addDisallowedApplication(service.packageName) } catch (_: Throwable) {}
    }
}
