/*
 * Picks between two gomobile libraries by the current process name, not by the name the caller
 * passes, and records the one that loaded in a volatile field. Repeat calls then return without
 * locking. On a miss, load takes the object lock, checks the field again, and tries the preferred
 * library first and the other one second. The process name comes from the platform API on Android
 * P and later, or from /proc otherwise.
 */
package com.renletec.s_client.core

import android.app.Application
import android.os.Build
import android.util.Log
import java.io.File

/**
 * gomobile 네이티브 라이브러리(`libbox.so` / `libgojni.so`)를 프로세스별로 하나만 로드한다.
 *
 *  - `:ikev2` 프로세스 → `gojni`
 *  - 그 외 프로세스 → `box`
 *
 * 요청된 이름과 관계없이 현재 프로세스에 맞는 라이브러리를 로드하고,
 * 실패하면 다른 라이브러리로 한 번 폴백한다. 이미 로드됐다면 아무것도 하지 않는다.
 */
object GoRuntimeLoader {

    private const val TAG = "GoRuntimeLoader"

    /** `:ikev2` 가 아닌 프로세스용 라이브러리(`:ikev2` 에서는 폴백). */
    private const val MAIN_LIBRARY = "box"

    /** `:ikev2` 프로세스용 gomobile 라이브러리. */
    private const val IKEV2_LIBRARY = "gojni"

    /**
     * Holds the name of the library that loaded, or null before any success. It is volatile so the
     * check outside the lock sees writes made inside it. Once either library has loaded, later
     * calls return at once.
     */
    @Volatile private var loaded: String? = null

    /**
     * `go.Seq` 가 요청한 라이브러리 이름(`libXXX.so` 에서 `"XXX"`)을 받아,
     * 현재 프로세스에 맞는 라이브러리를 멱등적으로 로드한다.
     * 두 라이브러리 모두 로드에 실패하면 첫 번째 실패를 그대로 던진다.
     */
    @JvmStatic
    fun load(requested: String) {
        val actual = if (isIkev2Process) IKEV2_LIBRARY else MAIN_LIBRARY
        if (requested != actual) {
            Log.i(TAG, "go.Seq asked for lib$requested.so; this process loads lib$actual.so (process ${processName()})")
        }
        // Fast path that skips the lock once a library is loaded.
        if (loaded != null) return
        synchronized(this) {
            // Checks again under the lock, because another thread may have loaded the library
            // while this one waited.
            if (loaded != null) return
            runCatching { System.loadLibrary(actual) }
                .onSuccess {
                    loaded = actual
                    Log.i(TAG, "loaded lib$actual.so (process ${processName()})")
                }
                .onFailure { primary ->
                    // 폴백으로 다른 gomobile 라이브러리 하나를 로드해 본다.
                    val fallback = if (actual == IKEV2_LIBRARY) MAIN_LIBRARY else IKEV2_LIBRARY
                    // Runs only after the preferred library failed. For example, in a :ikev2
                    // process where gojni cannot load, this tries box.
                    runCatching { System.loadLibrary(fallback) }
                        .onSuccess {
                            loaded = fallback
                            Log.w(TAG, "lib$actual.so unavailable (${primary.message}); loaded lib$fallback.so (process ${processName()})")
                        }
                        .onFailure {
                            Log.e(TAG, "no Go runtime could be loaded in ${processName()}", primary)
                            // 원래 실패를 감싸지 않고 그대로 다시 던진다.
                            throw primary
                        }
                }
        }
    }

    /**
     * If no process name can be found, the name is empty, this is false, and box is chosen.
     */
    private val isIkev2Process: Boolean get() = processName().endsWith(":ikev2")

    private fun processName(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Falls through to /proc when the call throws or returns a blank name.
            runCatching { Application.getProcessName() }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { return it }
        }
        // 폴백: /proc/self/cmdline 에서 프로세스 이름을 읽는다.
        return runCatching { File("/proc/self/cmdline").readText().trimEnd('\u0000').trim() }
            .getOrDefault("")
    }
}
