/*
 * Keeps a boot trail and a crash record under the app's files directory. install must run first:
 * it captures filesDir, places a crash handler in front of any previous default handler, and
 * writes a device fingerprint line. Until install runs, file() yields null and note only writes to
 * logcat. note appends stamped lines to boot.log and trims the file, the crash handler writes
 * last-crash.txt plus a final note, report and lastNote read the files back, and clear deletes
 * both files.
 */
package com.renletec.s_client

import android.app.Application
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.util.Log
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 부팅 단계 기록 + 충돌 리포터.
 *
 * - [note] : 부팅 단계마다 boot.log 에 한 줄씩 append. 크기 한계 초과 시 최근 줄만 남기고 회전.
 * - uncaught 핸들러 : 충돌 내용을 last-crash.txt 에 저장한 뒤 기존 핸들러에 넘긴다.
 * - [caught] : 잡힌 예외를 boot.log 에 한 줄로 남긴다.
 */
object BootLog {
    private const val TAG = "SClientBoot"
    const val CRASH_FILE = "last-crash.txt"
    const val BOOT_FILE = "boot.log"
    /**
     * Once boot.log grows past 49152 bytes, the next note cuts it down to its newest 80 lines.
     */
    private const val MAX_BOOT_BYTES = 48 * 1024L   // 회전 트리거
    private const val KEEP_BOOT_LINES = 80          // 회전 시 보존할 최근 줄 수
    private const val MAX_CRASH_BYTES = 96 * 1024   // 크래시 파일 본문이 커지는 경우 가드
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * Null until install reads filesDir, and stays null if that read fails; every file access goes
     * through file(), so all file work becomes a no-op while this is null.
     */
    @Volatile private var dir: File? = null
    @Volatile private var installed = false
    /**
     * Set only by record and reset only by clear, so it reflects a crash in this process, not one
     * left in the file from an earlier run.
     */
    @Volatile private var crashed = false

    /** 1회만 설치: uncaught 핸들러 + 기기 지문 기록. */
    fun install(app: Application) {
        // Repeat calls return at once, so the handler is chained once and the fingerprint line is
        // written once.
        if (installed) return
        installed = true
        try { dir = app.filesDir } catch (_: Throwable) { dir = null }
        try {
            val prior = Thread.getDefaultUncaughtExceptionHandler()
            // The new handler records the crash first, then hands the same thread and throwable to
            // the previous handler; with no previous handler it kills its own process.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                record(t, e)
                if (prior != null) prior.uncaughtException(t, e)
                else android.os.Process.killProcess(android.os.Process.myPid())
            }
        } catch (_: Throwable) {}
        // 기기/환경 지문.
        val fp = buildString {
            append("device=").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
            append(" sdk=").append(Build.VERSION.SDK_INT)
            append(" abi=").append(Build.SUPPORTED_ABIS.firstOrNull() ?: "-")
            append(" pageSize=").append(pageSizeKb()).append("KB")
        }
        note(fp)
    }

    /** 부팅 단계 한 줄 기록(logcat + boot.log). */
    fun note(message: String) {
        val line = "${now()} [${android.os.Process.myPid()}] $message"
        Log.i(TAG, message)
        val f = file(BOOT_FILE) ?: return
        try {
            // Locking on the object serialises appends and trimming with each other and with the
            // crash-file write in record.
            synchronized(this) {
                f.appendText(line + "\n")
                trim(f, MAX_BOOT_BYTES, KEEP_BOOT_LINES)
            }
        } catch (_: Throwable) {}
    }

    /** 이미 잡혀서 앱이 계속 사는 예외도 boot.log 에 기록. */
    fun caught(where: String, error: Throwable) {
        note("${where}: ${error.javaClass.name}: ${error.message ?: ""}")
    }

    /** boot.log 에서 [marker] 뒤에 기록된 가장 최근 값(없으면 null). */
    fun lastNote(marker: String): String? {
        if (marker.isEmpty()) return null
        val lines = try { file(BOOT_FILE)?.takeIf { it.exists() }?.readLines() } catch (_: Throwable) { null }
            ?: return null
        // Scanning from the last line backward returns the newest value, and lines with nothing
        // after the marker are skipped; for marker "mode=", a line ending "mode= tun " yields
        // "tun".
        for (i in lines.indices.reversed()) {
            val idx = lines[i].indexOf(marker)
            if (idx >= 0) {
                val v = lines[i].substring(idx + marker.length).trim()
                if (v.isNotEmpty()) return v
            }
        }
        return null
    }

    /** 이번 프로세스에서 uncaught 충돌이 기록됐는지. */
    val hasCrash: Boolean get() = crashed

    /** SClient 측 리포트(부팅 기록 + 마지막 충돌 본문). 없으면 안내문. */
    fun report(): String {
        // Combines the newest 40 boot lines with at most 98304 bytes of the crash file, and puts
        // the crash section first.
        val boot = tail(BOOT_FILE, 40)
        val crash = head(CRASH_FILE, MAX_CRASH_BYTES.toLong())
        if (boot.isBlank() && crash.isBlank()) return "기록이 없습니다(아직 시작 기록이 쌓이지 않았습니다)."
        return buildString {
            if (crash.isNotBlank()) {
                append("== 마지막 비정상 종료 ==\n"); append(crash.trim()); append("\n\n")
            }
            if (boot.isNotBlank()) {
                append("== 시작 기록 (최근) ==\n"); append(boot.trim())
            }
        }.trim()
    }

    /** 시작 기록 + 마지막 충돌 삭제. */
    fun clear() {
        crashed = false
        for (n in listOf(BOOT_FILE, CRASH_FILE)) {
            try { file(n)?.delete() } catch (_: Throwable) {}
        }
    }

    /** SimpleDateFormat is not thread-safe, so every stamp is formatted under its lock. */
    private fun now(): String = synchronized(stamp) { stamp.format(Date()) }

    private fun file(name: String): File? = try { dir?.let { File(it, name) } } catch (_: Throwable) { null }

    private fun record(t: Thread, e: Throwable) {
        crashed = true
        try {
            val body = buildString {
                append("시각: ").append(now()).append('\n')
                append("스레드: ").append(t.name).append('\n')
                append("기기: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(" / Android ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(") / ")
                    .append(Build.SUPPORTED_ABIS.joinToString()).append('\n')
                append("프로세스: ").append(android.os.Process.myPid()).append('\n')
                append("오류: ").append(e.javaClass.name).append(": ").append(e.message ?: "").append("\n\n")
                append(Log.getStackTraceString(e))
            }
            synchronized(this) {
                // take counts characters, while head later caps the read at the same number of
                // bytes.
                file(CRASH_FILE)?.writeText(body.take(MAX_CRASH_BYTES))
            }
        } catch (_: Throwable) {}
        try { Log.e(TAG, "uncaught in ${t.name}", e) } catch (_: Throwable) {}
        // Also writes the crash into boot.log, so the tail shown by report places it among the
        // boot steps.
        note("UNCAUGHT ${e.javaClass.simpleName}: ${e.message ?: ""}")
    }

    private fun trim(f: File, maxBytes: Long, keepLines: Int) {
        if (!f.exists() || f.length() <= maxBytes) return
        // Rewrites the file with only its newest keepLines lines, always ending with a newline.
        val keep = f.readLines().takeLast(keepLines).joinToString("\n", postfix = "\n")
        f.writeText(keep)
    }

    private fun tail(name: String, lines: Int): String = try {
        file(name)?.takeIf { it.exists() }?.readLines()?.takeLast(lines)?.joinToString("\n").orEmpty()
    } catch (_: Throwable) { "" }

    private fun head(name: String, maxBytes: Long): String = try {
        file(name)?.takeIf { it.exists() }?.let { f ->
            RandomAccessFile(f, "r").use { raf ->
                val n = minOf(raf.length(), maxBytes).toInt()
                // readFully reads exactly n bytes; decoding as UTF-8 replaces any character split
                // at the byte cap.
                val buf = ByteArray(n); raf.readFully(buf); String(buf, Charsets.UTF_8)
            }
        }.orEmpty()
    } catch (_: Throwable) { "" }

    /** 커널 페이지 크기(KB). 못 읽으면 4. */
    private fun pageSizeKb(): Long = try {
        // sysconf returns bytes, so 4096 becomes 4 and 16384 becomes 16.
        Os.sysconf(OsConstants._SC_PAGESIZE) / 1024L
    } catch (_: Throwable) { 4L }
}
