/*
 * Callbacks a tunnel core uses to get a context, open the TUN fd and protect its own sockets.
 */
package com.renletec.s_client

import android.content.Context

interface TunnelCoreHost {
    /** 코어에 전달하는 컨텍스트. */
    fun context(): Context

    /** TUN 생성. fd를 돌려준다. */
    fun openTun(request: TunRequest): Int

    /** 코어의 자체 소켓이 TUN 루프에 들어가지 않도록 보호. */
    fun protect(fd: Int): Boolean
}
