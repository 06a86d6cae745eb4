/*
 * Adapts the OpenVPN 3 binding to the WideEngine interface. connect rejects an unavailable library
 * or a blank profile, then calls WideState.begin and starts WideVpnService. Connection state lives
 * in WideState, which is shared with the service, so both connect and status return its snapshot.
 */
package com.renletec.s_client.wide

import android.content.Context

import com.renletec.s_client.WideEngine
import com.renletec.s_client.WideRequest

/**
 * OpenVPN 3 Core 기반 WIDE 엔진 구현.
 */
class Ovpn3Engine : WideEngine {

    override fun isAvailable(): Boolean = Ovpn3Native.isAvailable

    override fun unavailableReason(context: Context): String? = Ovpn3Native.unavailableReason()

    override fun connect(context: Context, request: WideRequest): Map<String, Any?> {
        if (!Ovpn3Native.isAvailable) {
            return WideState.errorSnapshot(
                Ovpn3Native.unavailableReason() ?: "WIDE 엔진을 사용할 수 없습니다.",
            )
        }
        if (request.profile.isBlank()) {
            return WideState.errorSnapshot("WIDE 프로파일(.ovpn)이 비어 있습니다.")
        }
        // begin runs only after validation passes and before the service starts, so the returned
        // snapshot reflects the new session.
        WideState.begin(request.serverName)
        return try {
            WideVpnService.start(context, request)
            WideState.snapshot()
        } catch (t: Throwable) {
            WideState.errorSnapshot("WIDE 엔진을 시작하지 못했습니다: ${t.message ?: t.javaClass.simpleName}")
        }
    }

    override fun stop(context: Context) {
        // The stop request is recorded in WideState before the service is told to stop.
        WideState.markStopRequested()
        WideVpnService.stop(context)
    }

    override fun status(context: Context): Map<String, Any?> = WideState.snapshot()
}
