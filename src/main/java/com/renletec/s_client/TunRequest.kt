package com.renletec.s_client

/** 코어가 요청하는 TUN 파라미터. */
data class TunRequest(
    val mtu: Int,
    val addresses: List<String>,
    val routes: List<String>,
    val excludeRoutes: List<String>,
    val dnsServers: List<String>,
    /** 분할터널 — VPN 경유 대상 패키지. */
    val includePackages: List<String>,
    /** 분할터널 — VPN 제외 패키지. */
    val excludePackages: List<String>,
)
