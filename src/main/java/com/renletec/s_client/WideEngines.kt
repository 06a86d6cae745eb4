/*
 * Loads the WIDE engine by reflection at most once and caches it. peek and isBundled never
 * construct it, which keeps status checks cheap, while create does the single guarded load; any
 * failure message is kept for bundledReason.
 */
package com.renletec.s_client

/**
 * WIDE 엔진 팩토리. 구현체 `com.renletec.s_client.wide.Ovpn3Engine`는 reflection으로만
 * 로드하므로 메인 컴파일에 엔진 의존이 생기지 않는다. 로드 실패 시 [isBundled]=false.
 */
object WideEngines {
    private const val IMPLEMENTATION = "com.renletec.s_client.wide.Ovpn3Engine"

    /** 마지막 로드 실패 사유. */
    @Volatile
    private var bundleError: String? = null

    @Volatile
    private var cached: WideEngine? = null

    /**
     * Set once the load attempt is over, so a failed load is never retried and create keeps
     * returning null afterwards, while a caller during the attempt waits for it on the lock.
     */
    @Volatile
    private var loaded = false

    /** 엔진을 생성하지 않고 핸들이 이미 있을 때만 돌려준다. */
    fun peek(): WideEngine? = cached

    /** 엔진이 앱에 번들돼 있는가(클래스 초기화 없이 조회). */
    fun isBundled(): Boolean {
        if (cached != null) return true
        return try {
            // Passing initialize=false checks that the class is present without running its static
            // initializers.
            Class.forName(IMPLEMENTATION, false, WideEngines::class.java.classLoader)
            true
        } catch (e: Throwable) {
            bundleError = e.message ?: e.javaClass.simpleName
            false
        }
    }

    /** [isBundled]=false일 때 사용자 노출용 사유. */
    fun bundledReason(): String? =
        if (isBundled()) null else bundleError ?: "WIDE 엔진이 이 빌드에 없습니다."

    /** 번들된 엔진 생성(로드 실패 시 null). 로드는 한 번만 시도한다. */
    fun create(): WideEngine? {
        // Lock-free fast path once an engine exists; the lock and the recheck below keep
        // concurrent callers to a single load attempt.
        cached?.let { return it }
        if (!loaded) {
            synchronized(this) {
                if (cached == null && !loaded) {
                    var engine: WideEngine? = null
                    try {
                        engine = Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance() as? WideEngine
                    } catch (e: Throwable) {
                        bundleError = e.message ?: e.javaClass.simpleName
                    }
                    cached = engine
                    loaded = true
                }
            }
        }
        return cached
    }
}
