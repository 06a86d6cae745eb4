/*
 * Loads an optional userspace IKEv2 engine by reflection, so the app still runs when that class is
 * missing. isBundled only probes whether the class can be found. create() builds at most one
 * instance and caches it, and both record any load failure in bundleError for bundledReason().
 */
package com.renletec.s_client

object Ikev2UserspaceEngines {
    private const val IMPLEMENTATION =
        "com.renletec.s_client.ikev2.Ikev2UserspaceEngineImpl"

    @Volatile private var cached: Ikev2UserspaceEngine? = null
    /**
     * Set after the single instantiation attempt; once it fails, create() keeps returning null
     * without retrying.
     */
    @Volatile private var loaded = false
    @Volatile private var bundleError: String? = null

    val isBundled: Boolean
        get() {
            // The probe doesn't initialize the class, so a class whose constructor fails still
            // reports true until create() fails and sets bundleError.
            if (cached != null) return true
            if (bundleError != null) return false
            return try {
                Class.forName(
                    IMPLEMENTATION,
                    false,
                    Ikev2UserspaceEngines::class.java.classLoader,
                )
                true
            } catch (error: Throwable) {
                // Keep the load failure reason for bundledReason().
                bundleError = error.message ?: error.javaClass.simpleName
                false
            }
        }

    fun bundledReason(): String? =
        if (isBundled) null else bundleError
            ?: "IKEv2 사용자공간 엔진이 이 빌드에 없습니다."

    fun create(): Ikev2UserspaceEngine? {
        cached?.let { return it }
        if (loaded) return null
        return synchronized(this) {
            cached?.let { return@synchronized it }
            if (loaded) return@synchronized null
            // A failed reflective load degrades to "not available" instead of propagating.
            cached = try {
                // A class that loads but doesn't implement the interface yields null through as?,
                // without setting bundleError.
                Class.forName(IMPLEMENTATION).getDeclaredConstructor().newInstance() as? Ikev2UserspaceEngine
            } catch (error: Throwable) {
                bundleError = error.message ?: error.javaClass.simpleName
                null
            }
            loaded = true
            cached
        }
    }

    fun isAvailable(): Boolean = create() != null
}
