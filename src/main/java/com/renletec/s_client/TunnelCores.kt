/*
 * Creates the tunnel core by reflection, returning null when it cannot be loaded.
 */
package com.renletec.s_client

object TunnelCores {
    // 번들된 구현 클래스 FQCN — reflection 로드.
    private const val LIBBOX_CLASS = "com.renletec.s_client.core.LibboxCore"

    /** 번들된 코어를 돌려준다. 없으면 null. */
    fun create(): TunnelCore? =
        try {
            // A loaded class that is not a TunnelCore also becomes null.
            Class.forName(LIBBOX_CLASS).getDeclaredConstructor().newInstance() as? TunnelCore
        } catch (_: Throwable) {
            null
        }
}
