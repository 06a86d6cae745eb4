/*
 * Loads the native OpenVPN 3 library once, when the object is first used, and exposes its JNI
 * functions. The engine is available only if loading succeeded and the native version string is
 * nonblank. The unavailability message tells a missing library apart from a library that reports
 * no version. create returns a Long handle, and the other handle-taking functions receive it.
 */
package com.renletec.s_client.wide

/**
 * OpenVPN 3 Core(`libsclientovpn3.so`) JNI 바인딩.
 */
object Ovpn3Native {

    const val LIBRARY = "sclientovpn3"

    /** 네이티브 라이브러리를 적재한다. 실패하면 사유를 보관한다. */
    val loadError: String? = runCatching {
        System.loadLibrary(LIBRARY)
        null
    }.getOrElse { t ->
        t.message ?: t.javaClass.simpleName
    }

    /** 라이브러리가 적재되고 버전 문자열을 읽을 수 있으면 사용 가능하다. */
    val isAvailable: Boolean
        get() = loadError == null && versionLabel().isNotBlank()

    /** 엔진을 사용할 수 없을 때 사용자에게 보일 사유. 사용 가능하면 null. */
    fun unavailableReason(): String? = if (isAvailable) null else
        if (loadError != null)
            "이 빌드에는 WIDE(OpenVPN 3) 라이브러리가 없습니다.\nPRX 또는 IKEv2로 연결해 주세요."
        else
            "이 빌드에는 WIDE(OpenVPN 3) 코어가 포함되어 있지 않습니다.\nPRX 또는 IKEv2로 연결해 주세요."

    /**
     * versionRead separates a read that returned an empty string from no read at all, so an empty
     * version is not queried again on every isAvailable check.
     */
    @Volatile private var cachedVersion: String? = null
    @Volatile private var versionRead: Boolean = false

    /**
     * OpenVPN 3 Core 버전 문자열. 처음 한 번만 네이티브에서 읽어 캐시한다.
     */
    fun versionLabel(): String {
        if (versionRead) return cachedVersion ?: ""
        // After a failed load, the external version function is not called, because it has no
        // native code to bind to.
        val v = if (loadError == null) version().orEmpty() else ""
        cachedVersion = v
        versionRead = true
        return v
    }

    private external fun version(): String?

    external fun create(
        profile: String,
        username: String?,
        password: String?,
        bridge: Ovpn3TunBridge,
        excludeRoutesSupported: Boolean,
    ): Long

    external fun destroy(handle: Long)

    external fun lastCreateError(): String?

    external fun profileCheck(profile: String): String?

    external fun provideCreds(handle: Long, username: String?, password: String?): String?

    external fun connect(handle: Long): Array<String>?

    external fun stop(handle: Long)

    external fun stats(handle: Long): LongArray
}
