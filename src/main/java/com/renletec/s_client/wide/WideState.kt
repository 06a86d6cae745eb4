/*
 * Folds the native engine's event, log and statistics callbacks into one process-wide state, which
 * is exposed as a bridge map and as diagnostic text. `begin` resets everything for a new
 * connection. `rememberCredentials` registers what `onNeedCreds` replays when the server asks for
 * credentials again. `onCoreEvent`, `onCoreLog` and `onStats` then drive phase, message and
 * counters. `markStopRequested` sets a flag so that the next DISCONNECTED ends in idle instead of
 * error. Fields are individually volatile and written one at a time; only the log deque and the
 * resupply counter are guarded by locks.
 */
package com.renletec.s_client.wide

import java.util.ArrayDeque

/**
 * WIDE(OpenVPN-3) 연결 엔진의 표시용 상태.
 *
 * 코어 이벤트/로그/통계 콜백을 phase·message·진단 정보로 접어 두고, [snapshot]으로 내보낸다.
 * 프로세스당 단일 인스턴스(`object`)다.
 */
object WideState {

    /** "idle" | "connecting" | "connected" | "disconnecting" | "error" */
    @Volatile var phase: String = "idle"
        private set

    /** 표시용 수명주기 메시지/오류 (없으면 null). */
    @Volatile var message: String? = null
        private set

    /** 연결 완료 시각 epoch ms (연결 전 0). */
    @Volatile var since: Long = 0L
        private set

    /** 연결 중인 서버 표시 이름 (없으면 null). */
    @Volatile var serverName: String? = null
        private set

    /** 수신(다운로드) 누적 바이트. */
    @Volatile var rx: Long = 0L
        private set

    /** 송신(업로드) 누적 바이트. */
    @Volatile var tx: Long = 0L
        private set

    /**
     * 사용자가 연결 해제를 요청했는지 여부. 요청 뒤의 DISCONNECTED는 오류가 아니라 idle로 처리한다.
     */
    @Volatile var stopRequested: Boolean = false
        private set

    private const val MAX_LOG_LINES = 40
    /**
     * Guarded by its own monitor in `onCoreLog`, `begin` and `recentLog`; readers get a copied list
     * rather than the deque itself.
     */
    private val logs = ArrayDeque<String>()

    /**
     * 자격증명 요청 때 자동 재공급하는 횟수 상한. 새 연결이 시작되거나 자격증명이 등록되면 리셋한다.
     */
    private const val MAX_CREDS_RESUPPLY = 4
    /**
     * Incremented under the object monitor in `onNeedCreds` and reset under it in
     * `rememberCredentials` and `begin`.
     */
    private var resupplyCount = 0

    /**
     * CREDS 재공급에 쓰는 자격증명과 네이티브 핸들 공급원. [rememberCredentials]가 채운다.
     */
    @Volatile private var credsUsername: String = ""
    @Volatile private var credsPassword: String = ""
    @Volatile private var handleProvider: (() -> Long)? = null

    /** 현재 상태를 브리지로 넘길 맵으로 만든다. */
    fun snapshot(): Map<String, Any?> = mapOf(
        "phase" to phase,
        "message" to message,
        "core_attached" to (phase == "connected"),
        "rx" to rx,
        "tx" to tx,
        "since" to since,
        "server_name" to serverName,
        "protocol" to "openvpn",
        "engine" to "wide",
    )

    /** [fail]로 실패 상태를 기록한 뒤 스냅샷을 돌려준다. */
    fun errorSnapshot(reason: String): Map<String, Any?> {
        fail(reason)
        return snapshot()
    }

    /**
     * 새 연결이 시작될 때마다 이전 상태와 실패 진단을 지운다.
     */
    fun begin(name: String?) {
        // Cleared first so that a DISCONNECTED in the new session is treated as a failure unless
        // the user stops again; stored credentials and the handle provider are kept.
        stopRequested = false
        phase = "connecting"
        message = null
        since = 0L
        rx = 0L
        tx = 0L
        serverName = name
        synchronized(logs) { logs.clear() }
        // Clearing these keeps `withCoreDetail` and `diagnostics` from reporting a previous
        // session's errors.
        lastCoreError = null
        lastEvent = null
        lastTransportError = null
        lastProtectLine = null
        synchronized(this) { resupplyCount = 0 }
    }

    /** CREDS 재공급에 쓸 자격증명과 핸들 공급원을 등록하고 재공급 횟수를 리셋한다. */
    fun rememberCredentials(username: String, password: String, handle: () -> Long) {
        credsUsername = username
        credsPassword = password
        handleProvider = handle
        synchronized(this) {
            resupplyCount = 0
        }
    }

    /**
     * 저장된 사용자명·비밀번호를 별도 스레드에서 네이티브 엔진에 재공급한다. 공급원이 없거나
     * 자격증명이 비었거나 핸들이 0이면 아무것도 하지 않는다.
     */
    fun onNeedCreds() {
        // Values are copied into locals here, so the worker thread below uses what was stored at
        // the time of the request.
        val u = credsUsername
        val p = credsPassword
        val h = handleProvider ?: return
        if (u.isEmpty() || p.isEmpty()) return
        // The provider runs on the caller's thread, typically the event callback.
        val handle = h()
        if (handle == 0L) return
        // 자격증명 요청이 반복되어도 재공급은 상한까지만 한다.
        synchronized(this) {
            // With a limit of 4, the fifth request after a reset returns here without starting a
            // thread.
            if (resupplyCount >= MAX_CREDS_RESUPPLY) return
            resupplyCount++
        }
        Thread(
            {
                // Whatever `provideCreds` returns becomes the displayed message, and a thrown
                // exception is turned into a failure message instead.
                val creds = runCatching {
                    Ovpn3Native.provideCreds(handle, u, p)
                }.getOrElse { e -> "자격증명 재전송 실패: ${e.message ?: e.javaClass.simpleName}" }
                // A message already shown on a live connection is not overwritten by the resupply
                // result.
                if (phase == "connected" && !message.isNullOrBlank()) return@Thread
                message = creds
            },
            "sclient-wide-creds",
        ).start()
    }

    /** 사용자의 해제 요청을 기록한다. 연결 중이거나 연결됐으면 disconnecting으로 전이하고,
     * idle로의 정리는 DISCONNECTED 이벤트가 한다.
     */
    fun markStopRequested() {
        stopRequested = true
        // From idle or error only the flag changes; the phase and message stay as they are.
        if (phase == "connected" || phase == "connecting") {
            phase = "disconnecting"
            message = "연결을 해제하는 중…"
        }
    }

    /** 네이티브 패킷 카운터의 누적 바이트. */
    fun onStats(bytesIn: Long, bytesOut: Long) {
        // Values are replaced, not added, because the native counters are already cumulative.
        rx = bytesIn
        tx = bytesOut
    }

    /**
     * 실패 상태로 전이한다. 메시지에는 축적된 코어 오류([lastCoreError])를 덧붙이고
     * [since]/rx/tx를 리셋한다.
     */
    fun fail(reason: String) {
        phase = "error"
        // The message is built before the counters reset; `serverName` is kept here, unlike in
        // `idle`.
        message = withCoreDetail(reason)
        since = 0L
        rx = 0L
        tx = 0L
    }

    /**
     * [reason]에 마지막 코어 오류를 덧붙인다. 한쪽이 다른 쪽을 포함하면 [reason]만 쓴다.
     */
    private fun withCoreDetail(reason: String): String {
        // Example: reason "Timeout." with detail "TLS handshake failed" is short and ends with a
        // period, giving "Timeout.\nTLS handshake failed". A longer reason is joined with " · "
        // instead. Reason "connection reset" with detail "connection reset by peer" returns just
        // the reason, because one contains the other.
        val detail = lastCoreError?.trim().orEmpty()
        if (detail.isEmpty()) return reason.trim()
        val base = reason.trim()
        if (base.isEmpty()) return detail
        if (base.contains(detail) || detail.contains(base)) return base
        return when {
            // 짧은 종결 문장은 줄바꿈으로 코어 오류와 분리한다.
            base.length < 40 &&
                (base.endsWith("습니다.") || base.endsWith("합니다.") || base.endsWith(".")) ->
                "$base\n$detail"
            else -> "$base · $detail"
        }
    }

    /** 진단용 상태 요약(줄 단위). */
    fun diagnostics(): String {
        // Blank fields are omitted, so an idle state with no history yields only the phase line;
        // at most the last four log lines are appended, joined by " | ".
        val parts = mutableListOf<String>()
        parts += "phase=$phase"
        message?.takeIf { it.isNotBlank() }?.let { parts += "message=$it" }
        lastEvent?.takeIf { it.isNotBlank() }?.let { parts += "event=$it" }
        lastCoreError?.takeIf { it.isNotBlank() }?.let { parts += "lastError=$it" }
        lastTransportError?.takeIf { it.isNotBlank() }?.let { parts += "socket=$it" }
        lastProtectLine?.takeIf { it.isNotBlank() }?.let { parts += "protect=$it" }
        val recent = recentLog().takeLast(4)
        if (recent.isNotEmpty()) parts += "log=${recent.joinToString(" | ")}"
        return parts.joinToString("\n")
    }

    /**
     * 유휴 상태로 되돌린다. 해제 요청 플래그도 지운다.
     */
    fun idle(reason: String?) {
        // The last event, core error, transport error and protect line survive this reset and
        // still appear in `diagnostics`.
        phase = "idle"
        message = reason
        since = 0L
        rx = 0L
        tx = 0L
        serverName = null
        stopRequested = false
    }

    /** 최근 코어 로그 줄의 사본. */
    fun recentLog(): List<String> {
        synchronized(logs) {
            return logs.toList()
        }
    }

    @Volatile var lastCoreError: String? = null
        private set

    @Volatile var lastEvent: String? = null
        private set

    /** 코어 로그 중 마지막 소켓/TLS 실패 줄. */
    @Volatile var lastTransportError: String? = null
        private set

    /** 코어 로그 중 마지막 protect( 줄. */
    @Volatile var lastProtectLine: String? = null
        private set

    /**
     * 코어 이벤트를 phase/message로 접는다. 알 수 없는 이벤트는 error이면서 fatal일 때만 실패로 처리한다.
     */
    fun onCoreEvent(name: String?, info: String?, error: Boolean, fatal: Boolean) {
        // Recorded for every event, including unknown ones; when both name and info are blank this
        // becomes an empty string.
        lastEvent = listOfNotNull(
            name?.takeIf { it.isNotBlank() },
            info?.takeIf { it.isNotBlank() },
        ).joinToString(": ")
        when (name) {
            "CONNECTED" -> {
                phase = "connected"
                message = null
                // Set only when still zero, so a CONNECTED after RECONNECTING keeps the original
                // connect time.
                if (since == 0L) since = System.currentTimeMillis()
            }
            "RECONNECTING" -> {
                phase = "connecting"
                message = "WIDE 재연결 중…"
            }
            "DISCONNECTED" -> {
                if (stopRequested) {
                    idle("사용자가 연결을 해제했습니다.")
                } else if (phase != "error") {
                    val reason = info?.takeIf { it.isNotBlank() }
                        ?: "WIDE 연결이 종료되었습니다."
                    fail(reason)
                }
            }
            "CONNECTION_TIMEOUT" -> fail("WIDE 서버가 응답하지 않아 연결을 종료했습니다.")
            "AUTH_FAILED" -> {
                fail("WIDE 인증이 거부되었습니다. 계정 상태를 확인해 주세요.")
            }
            // 자격증명 요청이면 보관된 자격증명을 `provideCreds`로 재주입한다.
            "NEED_CREDS", "PROXY_NEED_CREDS" -> {
                // This message can later be overwritten by the resupply thread started in
                // `onNeedCreds`.
                message = info?.takeIf { it.isNotBlank() }
                    ?: "WIDE 서버가 자격증명을 다시 요구합니다."
                onNeedCreds()
            }
            // 준비 단계 이벤트 — 이미 connected면 phase를 유지한다.
            "CONNECTING", "RESOLVE", "TCP_CONNECT", "WAIT" -> {
                // Preparation events leave an existing message, such as an earlier error, in
                // place.
                if (phase != "connected") phase = "connecting"
                if (message == null) message = "WIDE 서버와 협상 중…"
            }
            "RESUME" -> {
                // 연결 중에 재개되면 연결된 것으로 본다.
                if (phase == "connecting") phase = "connected"
                // The message is cleared even when the phase is left unchanged.
                message = null
            }
            "ASSIGN_IP" -> connectingMessage("터널 주소를 설정하는 중…")
            "ADD_ROUTES" -> connectingMessage("라우트를 설정하는 중…")
            "GET_CONFIG" -> connectingMessage("프로파일을 적용하는 중…")
            "AUTH" -> connectingMessage("인증하는 중…")
            "AUTH_PENDING", "DYNAMIC_CHALLENGE" -> {
                message = info?.takeIf { it.isNotBlank() }
                    ?: "WIDE 서버가 추가 인증을 요구합니다."
            }
            "PAUSE" -> message = "네트워크가 없어 잠시 멈췄습니다."
            "ERROR" -> {
                // An ERROR event with blank info changes nothing apart from `lastEvent`.
                if (!info.isNullOrBlank()) {
                    // fatal이 아니면 phase를 바꾸지 않고 메시지만 갱신한다.
                    lastCoreError = info
                    // The info is stored as `lastCoreError` before `fail`, so `withCoreDetail`
                    // sees identical strings and returns the reason once.
                    if (fatal) {
                        fail(info)
                    } else {
                        message = info
                    }
                }
            }
            // 상태에 영향 없는 이벤트.
            "TUN_MTU", "ECHO", "INFO", "WARN", "COMPRESSION_ENABLED" -> Unit
            // 오류성 이벤트 — error/fatal이거나 CLIENT_SETUP이면 실패, 아니면 메시지만 표시한다.
            "TLS_ALERT_PROTOCOL_VERSION", "UNSUPPORTED_FEATURE", "TLS_ALERT_UNSUPPORTED_CERTIFICATE",
            "NTLM_MISSING_CRYPTO", "TUN_SETUP_FAILED", "CERT_VERIFY_FAIL", "SSL_CA_KEY_TOO_SMALL",
            "TLS_ALERT_CERTIFICATE_REVOKED", "INACTIVE_TIMEOUT", "TUN_ERROR", "RELAY_ERROR",
            "TUN_IFACE_CREATE", "TUN_IFACE_DISABLED", "TLS_ALERT_UNKNOWN_CA", "TLS_ALERT_HANDSHAKE_FAILURE",
            "TUN_HALT", "TLS_ALERT_MISC", "COMPRESS_ERROR", "SESSION_EXPIRED", "TLS_ALERT_CERTIFICATE_EXPIRED",
            "PROXY_ERROR", "CLIENT_RESTART", "EPKI_ERROR", "SSL_CA_MD_TOO_WEAK", "TLS_ALERT_BAD_CERTIFICATE",
            "TRANSPORT_ERROR", "TLS_VERSION_MIN", "EPKI_INVALID_ALIAS", "CLIENT_HALT",
            "TLS_SIGALG_DISALLOWED_OR_UNSUPPORTED", "CLIENT_SETUP" -> {
                // `name` cannot be null in this branch because it matched a literal.
                val reason = info?.takeIf { it.isNotBlank() } ?: name!!
                // CLIENT_SETUP always fails regardless of the flags; other events here fail only
                // when marked error or fatal.
                if (!fatal && !error && name != "CLIENT_SETUP") {
                    message = reason
                } else {
                    fail(reason)
                }
            }
            else -> {
                // Unknown events are ignored once the user has asked to stop or a failure is
                // already recorded.
                if (error && fatal && !stopRequested && phase != "error") {
                    fail(info?.takeIf { it.isNotBlank() } ?: name ?: "WIDE 오류가 발생했습니다.")
                }
            }
        }
    }

    /** 엔진 로그 줄을 진단 링 버퍼(최근 40줄)에 쌓고, protect/소켓 실패 줄과 오류로 보이는 줄을
     * 따로 기록한다. 연결 전이면 오류 줄을 메시지로도 표시한다.
     */
    fun onCoreLog(text: String?) {
        // Null or whitespace-only lines are dropped before anything is stored.
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return
        synchronized(logs) {
            // Keeps at most 40 lines by evicting the oldest before appending.
            if (logs.size >= MAX_LOG_LINES) logs.removeFirst()
            logs.addLast(trimmed)
        }
        val lower = trimmed.lowercase()
        // A protect line is never also counted as a transport error; both are capped at 400
        // characters.
        if (lower.startsWith("protect(")) lastProtectLine = trimmed.take(400)
        else if (lower.contains("transport error") || lower.contains("ssl write error") || lower.contains("ssl read error")) {
            lastTransportError = trimmed.take(400)
        }
        // The match is a case-insensitive substring check on the whole line.
        val looksError = trimmed.contains("ERROR", ignoreCase = true) ||
            trimmed.contains("FAIL", ignoreCase = true) ||
            trimmed.contains("Missing External PKI", ignoreCase = true)
        if (!looksError) return
        lastCoreError = trimmed.take(300)
        // While connected, error-looking lines are only kept for a later `fail`, leaving the shown
        // message alone.
        if (phase != "connected") message = trimmed.take(300)
    }

    /** 연결 단계 메시지를 표시한다. 이미 connected면 phase는 유지한다. */
    private fun connectingMessage(text: String) {
        // Unlike the preparation events, this always replaces the message.
        if (phase != "connected") phase = "connecting"
        message = text
    }

}
