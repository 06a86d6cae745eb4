/*
 * Contract a WIDE connection engine implements; TunnelRouter reads the phase key from status to
 * rank it against the other tunnels.
 */
package com.renletec.s_client

import android.content.Context

/** WIDE 경로 연결 엔진 계약. */
interface WideEngine {
    fun status(context: Context): Map<String, Any?>

    fun connect(context: Context, request: WideRequest): Map<String, Any?>

    fun stop(context: Context)

    fun isAvailable(): Boolean

    /** [isAvailable]이 false일 때 사용자 노출용 사유. */
    fun unavailableReason(context: Context): String?
}
