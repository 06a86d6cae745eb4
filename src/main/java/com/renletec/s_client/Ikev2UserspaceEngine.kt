/*
 * Contract for a userspace IKEv2 engine that runs inside a caller-supplied VpnService and reports
 * its status as JSON.
 */
package com.renletec.s_client

import android.net.VpnService
import org.json.JSONException

interface Ikev2UserspaceEngine {
    @Throws(JSONException::class)
    fun start(vpn: VpnService?, request: Ikev2UserspaceRequest): String
    fun stop()
    fun isRunning(): Boolean
    fun statusJson(): String
    fun lastError(): String?
    fun logTail(lines: Int): String
}
