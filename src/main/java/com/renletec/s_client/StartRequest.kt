package com.renletec.s_client

import android.content.Intent

/** [SClientVpnService] START 인텐트의 연결 요청. [key]가 같으면 같은 터널이다. */
data class StartRequest(
    val address: String,
    val port: Int,
    val protocol: String?,
    val serverName: String?,
    val mode: String,
    val packages: List<String>,
    val config: String?,
    val keepAwake: Boolean,
    val ikev2: String?,
    val socksPort: Int,
) {
    /** Every field that shapes the tunnel; a repeated START with the same key is not restarted. */
    val key: String get() = toString()

    companion object {
        fun from(intent: Intent): StartRequest = StartRequest(
            address = intent.getStringExtra(SClientVpnService.EXTRA_ADDRESS).orEmpty(),
            port = intent.getIntExtra(SClientVpnService.EXTRA_PORT, 443),
            protocol = intent.getStringExtra(SClientVpnService.EXTRA_PROTOCOL_NAME)
                ?: intent.getStringExtra(SClientVpnService.EXTRA_PROTOCOL),
            serverName = intent.getStringExtra(SClientVpnService.EXTRA_SERVER_NAME),
            mode = intent.getStringExtra(SClientVpnService.EXTRA_SPLIT_MODE) ?: "all",
            packages = intent.getStringArrayListExtra(SClientVpnService.EXTRA_PACKAGES).orEmpty(),
            config = intent.getStringExtra(SClientVpnService.EXTRA_CONFIG),
            keepAwake = intent.getBooleanExtra(SClientVpnService.EXTRA_KEEP_AWAKE, true),
            ikev2 = intent.getStringExtra(SClientVpnService.EXTRA_IKEV2),
            socksPort = intent.getIntExtra(SClientVpnService.EXTRA_SOCKS_PORT, 0),
        )
    }
}

/** 작업 스레드가 꺼내 처리할 START 요청. [serial]이 최신 세션과 다르면 버려진다. */
data class QueuedStart(val serial: Long, val startId: Int, val request: StartRequest)
