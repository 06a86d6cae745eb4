/*
 * Contract for a tunnel core: start takes config JSON and split-tunnel package lists, calling back
 * into the host to open the TUN and protect sockets; failures surface through lastError, and stats
 * exposes traffic counters.
 */
package com.renletec.s_client

/**
 * 터널 코어 추상화. 실제 구현 [com.renletec.s_client.core.LibboxCore]는
 * [TunnelCores.create]가 reflection으로 로드하므로, 코어가 없는 빌드에서도
 * 컴파일 타임 참조가 생기지 않는다. 코어가 없으면 [TunnelCores.create]가 null.
 */
interface TunnelCore {
    /**
     * config JSON으로 터널을 기동한다. 성공 시 true, 실패 시 false([lastError] 참조).
     * [host]는 openTun/protect 콜백. [includePackages]/[excludePackages]는 분할터널
     * 대상 패키지.
     */
    fun start(
        configJson: String,
        includePackages: List<String>,
        excludePackages: List<String>,
        host: TunnelCoreHost,
    ): Boolean

    fun stop()

    fun wake()

    fun pause()

    /** 마지막 start() 실패 사유(없으면 null). */
    fun lastError(): String?

    /** 트래픽 카운터. */
    fun stats(): LongArray
}
