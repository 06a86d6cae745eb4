/*
 * Handles the sing-box log file under filesDir/libbox. The path comes from file, so all three
 * entry points use the same file. prepare creates the directory and deletes an oversized file.
 * tail returns the last non-empty lines from at most the final 64 KiB. mirror blocks the calling
 * thread and polls the file, copying each new complete line to logcat until the stop callback
 * returns true.
 */
package com.renletec.s_client.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.RandomAccessFile

/**
 * sing-box 자체 로그 파일 — filesDir/libbox/sing-box.log.
 *
 * 이 파일을 읽어 (1) logcat 태그 `sing-box` 로 미러링하고 (2) 끝부분을 문자열로 돌려준다.
 */
object SingBoxLog {

    const val TAG = "sing-box"
    private const val FILE_NAME = "sing-box.log"
    /**
     * Size is checked only in prepare. mirror and tail never truncate the file.
     */
    private const val MAX_BYTES = 2L * 1024 * 1024   // prepare 시 2MB 초과면 비움
    private const val TAIL_BYTES = 64 * 1024         // tail 은 뒤쪽만 읽는다
    /**
     * Longer lines are cut to this many characters plus an ellipsis before they go to logcat.
     */
    private const val MAX_LINE = 400

    fun file(context: Context): File = File(File(context.filesDir, "libbox"), FILE_NAME)

    /**
     * 디렉터리 보장 + 너무 커진 파일 정리, 그리고 로그 파일의 절대 경로를 돌려준다.
     */
    fun prepare(context: Context): String {
        val f = file(context)
        runCatching {
            f.parentFile?.mkdirs()
            if (f.exists() && f.length() > MAX_BYTES) f.delete()
        }.onFailure { Log.w(TAG, "로그 파일을 준비하지 못했습니다", it) }
        return f.absolutePath
    }

    /** 파일 끝부분에서 비어 있지 않은 마지막 [lines] 줄 */
    fun tail(context: Context, lines: Int = 120): String {
        val f = file(context)
        return runCatching {
            if (!f.exists()) return@runCatching ""
            val len = f.length()
            if (len <= 0) return@runCatching ""
            // A 100000-byte file gives start 34464, so 65536 bytes are read. A 1000-byte file
            // gives start 0, so the whole file is read.
            val start = (len - TAIL_BYTES).coerceAtLeast(0)
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(start)
                // The size is at most TAIL_BYTES, so the Int conversion cannot overflow.
                val buf = ByteArray((len - start).toInt())
                raf.readFully(buf)
                var s = String(buf, Charsets.UTF_8)
                // A mid-file start may also split a UTF-8 sequence. Dropping through the first
                // newline discards that garbled text too.
                if (start > 0) {                       // 첫 부분 줄이 잘렸을 수 있어 버린다
                    val nl = s.indexOf('\n')
                    if (nl >= 0) s = s.substring(nl + 1)
                }
                val all = s.split('\n').filter { it.isNotBlank() }
                // Keeps only the last lines entries. With 200 non-blank lines and lines=120,
                // entries 80 through 199 are returned.
                if (all.size <= lines) all.joinToString("\n") else all.subList(all.size - lines, all.size).joinToString("\n")
            }
        }.getOrElse {
            Log.w(TAG, "로그를 읽지 못했습니다", it)
            ""
        }
    }

    /**
     * sing-box 로그 파일을 꼬리물며(새 줄을 따라) logcat 태그 sing-box 로 출력한다.
     * [stopped] 가 true 가 되면 멈춘다. 파일이 아직 없으면 빈 파일을 만든다.
     */
    fun mirror(context: Context, stopped: () -> Boolean) {
        val f = file(context)
        runCatching {
            if (!f.exists()) {                          // 아직 파일이 없으면 생성해 둔다
                f.parentFile?.mkdirs()
                f.createNewFile()
            }
            RandomAccessFile(f, "r").use { raf ->
                var offset = raf.length()               // 지금부터의 새 출력만 따라간다
                val carry = StringBuilder()
                while (!stopped()) {
                    val len = raf.length()
                    // A shorter file means it was deleted or rewritten, for example by prepare.
                    // Reading then restarts at offset 0.
                    if (len < offset) offset = 0        // 파일이 줄어듦(비워짐) → 처음부터
                    if (len > offset) {
                        raf.seek(offset)
                        // Reads at most 16 KiB per pass and decodes it up to its last newline,
                        // which never falls inside a UTF-8 character; the rest is read again on
                        // the next pass. A read without a newline is decoded whole.
                        val n = minOf(len - offset, 16 * 1024L).toInt()
                        val buf = ByteArray(n)
                        val read = raf.read(buf)
                        if (read <= 0) { Thread.sleep(300); continue }
                        val end = (read - 1 downTo 0).firstOrNull { buf[it] == '\n'.code.toByte() }?.plus(1) ?: read
                        offset += end
                        carry.append(String(buf, 0, end, Charsets.UTF_8))
                        var nl: Int
                        // Emits each complete line. Text after the last newline stays in carry
                        // until a later read finishes it.
                        while (carry.indexOf("\n").also { nl = it } >= 0) {
                            var line = carry.substring(0, nl)
                            carry.delete(0, nl + 1)
                            if (line.isNotBlank()) {
                                if (line.length > MAX_LINE) line = line.substring(0, MAX_LINE) + "…"
                                Log.println(Log.INFO, TAG, line)
                            }
                        }
                        // A partial line longer than 8 KiB is dropped unprinted, so carry cannot
                        // grow without bound.
                        if (carry.length > 8 * 1024) carry.setLength(0)  // 개행 없는 폭주 방지
                    } else {
                        Thread.sleep(300)
                    }
                }
            }
        }.onFailure {
            // An interrupt during sleep ends the loop. The interrupt flag is restored so the
            // owning thread can still see it.
            if (it is InterruptedException) Thread.currentThread().interrupt()
            else Log.w(TAG, "로그 미러를 멈춥니다", it)
        }
    }
}
