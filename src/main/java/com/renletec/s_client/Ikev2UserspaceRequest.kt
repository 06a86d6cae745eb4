package com.renletec.s_client

/** 사용자공간 IKEv2 엔진에 넘기는 접속 정보. [listenPort]는 엔진이 열 loopback SOCKS 포트. */
data class Ikev2UserspaceRequest(
    val serverAddress: String,
    val username: String?,
    val password: String?,
    val presharedKey: String?,
    val localId: String?,
    val remoteId: String?,
    val serverCertPem: String?,
    val listenPort: Int,
    val mtu: Int,
    val debug: Boolean,
)
