package com.renletec.s_client

import org.json.JSONObject

/** [key]의 문자열 값. 키가 없거나 JSON null이면 null (optString의 "null"/"" 대신). */
fun JSONObject.optNonNullString(key: String): String? = if (isNull(key)) null else optString(key)
