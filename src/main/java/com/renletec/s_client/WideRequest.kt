package com.renletec.s_client

/** WIDE 경로 연결 파라미터. */
data class WideRequest(
    val serverName: String,
    val profile: String,
    val username: String?,
    val password: String?,
    val splitMode: String,
    val packages: List<String>,
)
