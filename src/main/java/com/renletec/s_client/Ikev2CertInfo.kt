/*
 * Classifies a cert_pem value for a diagnostics screen. Empty or unparseable input yields trust
 * "tofu", and at least one parseable X.509 certificate yields "system". inspect trims and
 * normalizes the text, counts parseable certificates through countCertificates, and builds a
 * description from the raw length and the first 32 normalized characters. Every call stores that
 * description in last.
 */
package com.renletec.s_client

import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory

/**
 * cert_pem 문자열을 검사해 진단 화면용 설명 문자열을 만드는 경량 검사기.
 *
 * 인증서 체인 검증은 하지 않고, X.509 인증서로 파싱되는지만 확인한다.
 */
object Ikev2CertInfo {
    /**
     * trust is "system" exactly when parsed is true; description is the same text that is stored
     * in last.
     */
    data class Result(val trust: String, val description: String, val parsed: Boolean)

    /**
     * Overwritten by each inspect call, so it holds only the most recent description, visible
     * across threads.
     */
    @Volatile
    var last: String? = null

    fun inspect(pem: String?): Result {
        val raw = pem?.trim().orEmpty()
        if (raw.isEmpty()) {
            val result = Result(
                trust = "tofu",
                description = "cert_pem 없음 (TOFU 지문 고정)",
                parsed = false,
            )
            last = result.description
            return result
        }
        val normalized = normalize(raw)
        // Any exception while counting is treated as zero certificates, so the result falls back
        // to TOFU.
        val certCount = runCatching { countCertificates(normalized) }.getOrDefault(0)
        // Newlines become spaces so the preview stays on one line; raw.length counts characters of
        // the trimmed input.
        val head = normalized.take(32).replace("\n", " ")
        val result = if (certCount > 0) {
            Result(
                trust = "system",
                description = buildString {
                    append("cert_pem ")
                    append(raw.length)
                    append("B · PEM 인증서 ")
                    append(certCount)
                    append("장 파싱 성공 · ")
                    append(head)
                },
                parsed = true,
            )
        } else {
            Result(
                trust = "tofu",
                description = buildString {
                    append("cert_pem ")
                    append(raw.length)
                    append("B · 파싱 실패(치명 아님) → TOFU · ")
                    append(head)
                },
                parsed = false,
            )
        }
        last = result.description
        return result
    }

    /** 이스케이프된 개행/탭을 실제 문자로 바꾸고 감싼 따옴표를 벗긴다. */
    private fun normalize(value: String): String {
        return value
            .replace("\\r\\n", "\n")
            .replace("\\n", "\n")
            .replace("\\r", "\r")
            .replace("\\t", "\t")
            .trim()
            .trim('"', '\'', '`')
            .trim()
    }

    private fun countCertificates(value: String): Int {
        val factory = CertificateFactory.getInstance("X.509")
        val blockRegex = Regex("""-----BEGIN CERTIFICATE-----([\s\S]*?)-----END CERTIFICATE-----""")
        val blocks = blockRegex.findAll(value).toList()
        if (blocks.isNotEmpty()) {
            // Each delimited block is decoded on its own, so one bad block lowers the count
            // without hiding the others; once any block is found, the bare base64 path is never
            // tried.
            return blocks.count { match ->
                runCatching {
                    val base64 = match.groupValues[1].filterNot(Char::isWhitespace)
                    val der = Base64.decode(base64, Base64.DEFAULT)
                    factory.generateCertificate(ByteArrayInputStream(der))
                }.isSuccess
            }
        }

        // PEM 머리/꼬리 없이 base64 본문만 온 경우.
        val compact = value.filter { it.isLetterOrDigit() || it == '+' || it == '/' || it == '=' }
        if (compact.isEmpty()) return 0
        return runCatching {
            val der = Base64.decode(compact, Base64.DEFAULT)
            factory.generateCertificate(ByteArrayInputStream(der))
        }.map { 1 }.getOrDefault(0)
    }
}
