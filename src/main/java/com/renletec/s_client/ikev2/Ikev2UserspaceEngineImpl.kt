/*
 * Wraps the native IKEv2 bridge behind the engine interface. start checks the request and builds a
 * socket protector from the VpnService. It then packs the request into a JSON config and passes
 * both to Cyvavo.start, marking the engine running only if the bridge reports the expected
 * loopback address. stop, status, log and error queries forward to the bridge and turn native
 * failures into plain values, while start rethrows them as IllegalStateException. The library load
 * runs once per instance at construction, and a failure blocks every later start.
 */
package com.renletec.s_client.ikev2

import android.net.VpnService

import com.renletec.s_client.Ikev2CertInfo
import com.renletec.s_client.Ikev2UserspaceEngine
import com.renletec.s_client.Ikev2UserspaceRequest

import cyvavo.Cyvavo
import cyvavo.Protector

import org.json.JSONException
import org.json.JSONObject

/**
 * IKEv2 엔진 구현 — [Cyvavo](libgojni.so) 연동.
 *
 * 설계:
 *  - [VpnService.protect] 기반 [Protector] 를 엔진 소켓에 적용해 VPN TUN으로 재유입되지 않도록 한다.
 *  - 네이티브 엔진은 `127.0.0.1:<listenPort>`에서 [Cyvavo.start] 로 기동된다.
 */
class Ikev2UserspaceEngineImpl : Ikev2UserspaceEngine {

    /**
     * These flags are volatile so values written by start and stop are seen by callers on other
     * threads that query state.
     */
    @Volatile private var running: Boolean = false
    @Volatile private var listenAddress: String? = null
    @Volatile private var error: String? = null
    /**
     * Keeps a reference to the protector given to the bridge until stop clears it.
     */
    private var protector: Protector? = null

    /** 네이티브 라이브러리 적재 실패 사유. 성공하면 null. */
    private val runtimeError: String? = loadRuntime()

    /**
     * loadLibrary returns Unit, so the block yields null on success; on failure it yields a
     * message built from the throwable's message, or from its class name when the message is
     * blank.
     */
    private fun loadRuntime(): String? = runCatching {
        System.loadLibrary("gojni")
        null
    }.getOrElse { t ->
        "IKEv2 엔진 라이브러리(libgojni.so)를 불러오지 못했습니다: ${t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName}"
    }

    @Throws(JSONException::class)
    override fun start(vpn: VpnService?, request: Ikev2UserspaceRequest): String {
        // A second start while running returns the existing address and ignores the new request.
        if (running) return listenAddress ?: throw IllegalStateException("이미 실행 중입니다")
        runtimeError?.let { throw IllegalStateException(it) }
        if (request.serverAddress.isBlank()) {
            error = "IKEv2 서버 주소가 없습니다."
            throw IllegalStateException(error)
        }

        // With no VpnService the callback reports success without protecting anything, and an
        // exception from protect is reported as false.
        val p = Protector { fd ->
            if (vpn == null) {
                return@Protector true
            }
            runCatching { vpn.protect(fd.toInt()) }.getOrDefault(false)
        }
        protector = p

        val info = Ikev2CertInfo.inspect(request.serverCertPem)
        val json = JSONObject().apply {
            put("server", normalizeServer(request.serverAddress))
            put("username", request.username.orEmpty())
            put("password", request.password.orEmpty())
            put("psk", request.presharedKey.orEmpty())
            put("local_id", request.localId.orEmpty())
            put("remote_id", request.remoteId.orEmpty())
            put("server_cert_pem", request.serverCertPem.orEmpty())
            put("trust", info.trust)
            // An MTU outside 1000..1500, such as 0 or 9000, is replaced by 1400.
            put("mtu", if (request.mtu in 1000..1500) request.mtu else 1400)
            put("listen", "127.0.0.1:${request.listenPort}")
            put("handshake_timeout_sec", 30)
            put("idle_sec", 600)
            put("max_conns", 512)
            put("debug", request.debug)
        }.toString()

        // The mismatch exception thrown inside this block is also caught below, so it is wrapped
        // again with the same message and running stays false.
        return runCatching {
            val listen = Cyvavo.start(json, p)
            val expected = "127.0.0.1:${request.listenPort}"
            if (listen != expected) {
                Cyvavo.stop()
                error = "IKEv2 프록시 포트를 열지 못했습니다. ($expected)"
                throw IllegalStateException(error)
            }
            running = true
            error = null
            listenAddress = listen
            listen
        }.getOrElse { t ->
            running = false
            error = t.message?.takeIf { it.isNotBlank() } ?: "IKEv2 엔진을 시작하지 못했습니다."
            throw IllegalStateException(error, t)
        }
    }

    override fun stop() {
        // Native stop failures are ignored so the local state is always cleared.
        runCatching { Cyvavo.stop() }
        running = false
        listenAddress = null
        protector = null
    }

    override fun isRunning(): Boolean = running

    /**
     * A start failure takes precedence over a library load failure.
     */
    override fun lastError(): String? = error ?: runtimeError

    /**
     * A null log from the bridge fails the non-null assertion and becomes an empty string.
     */
    override fun logTail(lines: Int): String =
        runCatching { Cyvavo.logTail(lines.toLong())!! }.getOrDefault("")

    /**
     * On failure this returns a small error-state JSON object carrying the exception message or a
     * default text.
     */
    override fun statusJson(): String =
        runCatching { Cyvavo.status()!! }.getOrElse { t ->
            JSONObject().put("state", "error").put("message", t.message ?: "상태를 읽지 못했습니다.").toString()
        }

    /** `ikev2://` 접두사와 끝의 `/`를 떼고, 포트가 없으면 500을 붙인다. */
    private fun normalizeServer(input: String): String {
        val s = input.trim().removePrefix("ikev2://").trimEnd('/')
        return if (s.contains(':')) s else "$s:500"
    }
}
