/*
 * Combines the self-managed service, an already-created WIDE engine and IKEv2 into one status and
 * one stop path. status picks one session map by priority; isActive and activeServerName each run
 * it again.
 */
package com.renletec.s_client

import android.content.Context

/**
 * 연결 프로토콜 통합 라우팅.
 *
 * 활성 판정은 [Ikev2Tunnel.status] + 자체 서비스([SClientVpnService])
 * + 번들엔진([WideEngines.peek]) — 상태 조회에는 엔진을 강제 로드하지 않는다.
 */
object TunnelRouter {
    /** 활성 phase (엔진 종류와 무관). */
    private val ACTIVE_PHASES = setOf("preparing", "connecting", "connected", "ready", "disconnecting")

    /**
     * 현재 연결의 실제 상태. 활성 터널을 찾으면 그 세션을 응답하고, 모두 비활성이면
     * error phase인 쪽을, 그것도 없으면 자체 서비스 상태를 돌려준다.
     */
    fun status(context: Context): Map<String, Any?> {
        val ikev2 = Ikev2Tunnel.status(context)
        val selfManaged = SClientVpnService.snapshot()
        // 1순위: 자체 서비스.
        if (isActivePhase(selfManaged["phase"] as? String)) return selfManaged + mapOf("protocol" to "prx")
        // 2순위: 이미 로드된 WIDE 엔진(peek — 강제 로드하지 않음).
        val engine = WideEngines.peek()?.status(context)
        // Example: service idle, engine phase "connecting" → the engine map is returned as is,
        // with no protocol key added.
        if (engine != null && isActivePhase(engine["phase"] as? String)) return engine
        if (isActivePhase(ikev2["phase"] as? String)) return ikev2
        // 모두 비활성: error phase인 쪽을 돌려준다.
        if (engine != null && engine["phase"] == "error") return engine
        if (ikev2["phase"] == "error") return ikev2
        // 연결 이력 없음 — 자체 서비스의 응답.
        return selfManaged + mapOf("protocol" to "prx")
    }

    fun isActive(context: Context): Boolean = isActivePhase(status(context)["phase"] as? String)

    fun activeServerName(context: Context): String? = status(context)["server_name"] as? String

    /** 진행 중 터널 전부 정지. */
    fun stopAll(context: Context) {
        // Stops every source whether or not it is active; a WIDE engine that was never created is
        // skipped rather than loaded.
        SClientVpnService.requestStop(context)
        Ikev2Tunnel.stop(context)
        WideEngines.peek()?.stop(context)
    }

    /** WIDE 엔진이 이 빌드에 번들돼 있는가. */
    fun wideEngineAvailable(): Boolean = WideEngines.isBundled()

    private fun isActivePhase(phase: String?): Boolean = phase != null && phase in ACTIVE_PHASES
}
