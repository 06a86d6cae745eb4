/*
 * Runs a blocking userspace IKEv2 engine inside an Android service that is driven by START and
 * STOP intents from requestStart and requestStop, and reports only through a JSON status file. A
 * start bumps the generation through stopEngine, writes "dialing" and takes the busy flag; a
 * worker thread then creates the engine, parses the request JSON and calls the blocking start().
 * Before it releases busy, reports or adopts the engine, the worker compares its captured
 * generation and attempt id with the current ones, so an overlapping stop, restart or onDestroy
 * takes precedence. Once the engine is adopted, the ticker and publish keep the status at
 * "connected" with the engine's own fields merged in.
 */
package com.renletec.s_client

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

/**
 * Hosts the IKEv2 userspace engine for the lifetime of the tunnel.
 *
 * Publishes its state to `<filesDir>/ikev2/status.json` so the supervising side can follow
 * the connection without direct IPC. While running, a ticker rewrites the connected status
 * every two seconds.
 */
class Ikev2EngineService : Service() {
  /**
   * Set only by the connect worker after a start whose generation still matches; stopEngine and
   * onDestroy clear it, and publish and publishError read it.
   */
  private var engine: Ikev2UserspaceEngine? = null
  /**
   * Set once a start passes request validation and cleared by a stop, by onDestroy or by a start()
   * failure that still matches the generation; the ticker republishes only while it is set.
   */
  @Volatile private var running = false
  // The engine currently inside a blocking start(), tracked so the next connect can
  // force-stop a stuck start and so onDestroy can stop it.
  @Volatile private var starting: Ikev2UserspaceEngine? = null
  /**
   * Set once in onDestroy. It ends the ticker loop within one sleep and makes a late connect
   * worker stop its engine instead of adopting it.
   */
  @Volatile private var destroyed = false
  // Lifecycle epoch. Bumped by stopEngine (which every start runs first) and by onDestroy. A
  // connect worker captures a snapshot and only publishes and keeps its engine while the value
  // still matches, so a stop that overlapped the blocking start can't leave a "connected" status.
  @Volatile private var generation = 0L
  // Send time of the most recent ACTION_START. A STOP without an attempt id whose stamped
  // send time is older than the latest START must not tear the freshly-started engine down.
  @Volatile private var lastStartAt = 0L
  // Held while a start is in progress, so start and stop runs don't overlap.
  private val busy = AtomicBoolean(false)
  // The generation of the start that took busy; only its worker releases it.
  @Volatile private var busyGeneration = 0L
  // The id of the connect attempt that started the current engine, echoed as "attempt" in
  // every published status so the reader can drop a stale writer.
  @Volatile private var attempt: String = ""
  // Rewrites the connected status every two seconds while running.
  private val ticker = Thread {
    while (!destroyed) {
      try {
        Thread.sleep(2000)
      } catch (e: InterruptedException) {
        break
      }
      // Until the worker adopts the engine, publish returns at its engine null check, so the
      // status stays "dialing" during the blocking start.
      if (running) publish()
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    when (intent?.action) {
      ACTION_STOP -> {
        // An empty attempt extra is handled the same as a missing one.
        val stoppedAttempt = intent.getStringExtra(EXTRA_ATTEMPT)?.takeIf { it.isNotEmpty() }
        if (stoppedAttempt != null) {
          // A stop for any other attempt id is dropped without stopping the service; for example,
          // STOP "a1" after START "a2" leaves a2 running.
          if (stoppedAttempt == attempt) {
            stopEngine(shouldStopSelf = false)
            stopSelf(startId)
          }
        } else {
          // Without an attempt id, ignore a STOP sent before the latest START or while a
          // start is still in progress.
          val sentAt = intent.getLongExtra(EXTRA_SENT_AT, 0L)
          // Both stamps come from elapsedRealtime, so they compare within one boot. For example,
          // sentAt 1000 with lastStartAt 1500 is superseded, while sentAt 0 (extra missing) never
          // is.
          val superseded = sentAt > 0L && sentAt < lastStartAt
          // Only this path without an id checks busy; a STOP with a matching attempt id stops even
          // during a start.
          if (!superseded && !busy.get()) {
            stopEngine(shouldStopSelf = false)
            stopSelf(startId)
          }
        }
      }
      ACTION_START -> {
        val request = intent.getStringExtra(EXTRA_REQUEST)
        val socksPort = intent.getIntExtra(EXTRA_PORT, 0)
        // A missing attempt extra becomes an empty string, which startEngine replaces with a
        // generated id.
        val attemptId = intent.getStringExtra(EXTRA_ATTEMPT).orEmpty()
        startEngine(request, socksPort, attemptId, intent.getLongExtra(EXTRA_SENT_AT, SystemClock.elapsedRealtime()))
      }
    }
    // Not sticky: the request is never redelivered after the process dies.
    return Service.START_NOT_STICKY
  }

  private fun startEngine(requestJson: String?, socksPort: Int, attemptId: String, sentAt: Long) {
    // Every start intent, including malformed or empty requests, begins a new lifecycle
    // generation. A missing attempt id gets a generated legacy one.
    attempt = attemptId.ifEmpty { "legacy-" + System.currentTimeMillis() }
    // Stamped with the START's send time (processing time when the extra is missing) before
    // anything else, so a STOP without an id that was sent earlier counts as superseded while this
    // start is still setting up, and one sent later does not.
    lastStartAt = sentAt
    // silent skips a "stopped" write that would carry the new attempt id. This call also bumps
    // generation, and the next line snapshots that new value for this start.
    stopEngine(shouldStopSelf = false, silent = true)
    val myGeneration = generation

    // A blank request is rejected before busy is taken or running is set, so the status reads
    // "error" while the service stays alive but idle.
    if (requestJson.isNullOrBlank()) {
      publishError("IKEv2 접속 정보를 받지 못했습니다.")
      return
    }
    // Can block the calling thread for up to STUCK_START_WAIT_MS while an earlier start is
    // force-stopped.
    acquireBusy()
    busyGeneration = myGeneration
    running = true
    // Captured so the worker's writes stay tied to this attempt; publish and publishError drop
    // them once a later START has replaced attempt.
    val currentAttempt = attempt
    // Announce the dial before the blocking call, so a previous run's leftover "connected"
    // status is not read as this attempt's result. Dialing is not success.
    writeStatus(this, JSONObject()
      .put("state", STATE_DIALING)
      .put(FIELD_ATTEMPT, currentAttempt)
      .put("since", System.currentTimeMillis()))
    // start() blocks; run it off the main thread.
    Thread({
      // A null result means no engine is available, and bundledReason may supply the message.
      val eng = Ikev2UserspaceEngines.create()
      if (eng == null) {
        publishError(Ikev2UserspaceEngines.bundledReason()
          ?: "이 빌드에는 IKEv2 사용자 공간 엔진이 포함되어 있지 않습니다.", currentAttempt)
        // Every early return releases busy, but only while the generation is unchanged.
        releaseBusy(myGeneration)
        return@Thread
      }
      val request: Ikev2UserspaceRequest
      try {
        // JSONObject throws on malformed text, which the catch below turns into an error status.
        // The server falls back to an empty string, mtu to 1400 and debug to false.
        val json = JSONObject(requestJson)
        request = Ikev2UserspaceRequest(
          serverAddress = json.optNonNullString("server_address") ?: "",
          username = json.optNonNullString("xauth_username"),
          password = json.optNonNullString("xauth_password"),
          presharedKey = json.optNonNullString("preshared_key"),
          localId = json.optNonNullString("local_id"),
          remoteId = json.optNonNullString("remote_id"),
          serverCertPem = json.optNonNullString("cert_pem"),
          listenPort = socksPort,
          mtu = json.optInt("mtu", 1400),
          debug = json.optBoolean("debug", false),
        )
      } catch (t: Throwable) {
        publishError("IKEv2 설정을 읽지 못했습니다: ${t.message ?: "형식 오류"}", currentAttempt)
        releaseBusy(myGeneration)
        return@Thread
      }

      // Exposed before start() so that acquireBusy and onDestroy can call stop() on it to break
      // the blocking call.
      starting = eng
      try {
        eng.start(null, request)
      } catch (t: Throwable) {
        // Once the generation has moved on, the exception is not reported, so it cannot overwrite
        // the status of the run that replaced this one.
        if (generation == myGeneration) {
          publishError(t.message ?: "IKEv2 엔진을 시작하지 못했습니다.", currentAttempt)
          running = false
          stopSelf()
        }
        return@Thread
      } finally {
        // Runs on both success and failure, and only clears the field if no newer start has put
        // its own engine there.
        if (starting == eng) starting = null
        releaseBusy(myGeneration)
      }
      // Only adopt the engine if no stop or destroy overlapped the start; otherwise stop it. The
      // lock keeps a stop from running between the check and the adoption.
      synchronized(this) {
        if (generation != myGeneration || destroyed) {
          try { eng.stop() } catch (_: Throwable) {}
          return@Thread
        }
        engine = eng
      }
      // Writes the first "connected" status at once; the ticker repeats it every two seconds after
      // that.
      publish(currentAttempt)
    }, "sclient-ikev2").start()
  }

  /**
   * Acquire the start/stop lifecycle lock for a fresh start.
   *
   * Normally this is a non-blocking CAS. If the lock is held, the engine still inside a blocking
   * start() is force-stopped on a separate thread, and the lock is polled for up to
   * STUCK_START_WAIT_MS. Afterwards the lock is taken over either way, so reconnect is never
   * silently dropped.
   */
  private fun acquireBusy() {
    if (busy.compareAndSet(false, true)) return
    // Unwedge any in-flight blocking start so it can clear busy.
    starting?.let { eng -> Thread({ try { eng.stop() } catch (_: Throwable) {} }, "sclient-ikev2-unstick").start() }
    // Polls every 50 ms, which gives about 40 checks within the 2000 ms window.
    val deadline = System.currentTimeMillis() + STUCK_START_WAIT_MS
    while (busy.get() && System.currentTimeMillis() < deadline) {
      try { Thread.sleep(50) } catch (e: InterruptedException) { break }
    }
    // Still held: take the lock over as it is.
    if (busy.get()) return
    // Reached only when the holder released the lock during the wait.
    busy.set(true)
  }

  /**
   * Release the lifecycle lock only if no newer start has taken it over.
   *
   * A superseded run's late release must not free the lock of the run that took it over, while a
   * stop or a blank start, which take no lock, leave the release to the run that holds it.
   */
  private fun releaseBusy(myGeneration: Long) {
    // For example, a worker from generation 5 that finishes after a restart took busy in
    // generation 6 leaves busy set for the newer run.
    if (busyGeneration == myGeneration) busy.set(false)
  }

  /**
   * The default owner is the current attempt, so calls without an owner always write; worker calls
   * with a captured id are dropped once attempt has changed.
   */
  private fun publishError(message: String, owner: String = attempt) {
    if (owner != attempt) return
    // Attaches the engine's log tail only when an engine has been adopted; otherwise the log is an
    // empty string.
    val tail = try { engine?.logTail(6) ?: "" } catch (t: Throwable) { "" }
    writeStatus(this, JSONObject()
      .put("state", STATE_ERROR)
      .put(FIELD_ATTEMPT, owner)
      .put("message", message)
      .put("log", tail)
      .put("since", System.currentTimeMillis()))
  }

  private fun publish(owner: String = attempt) {
    if (owner != attempt) return
    val eng = engine ?: return
    // Merge the engine's status into the connected heartbeat; fall back to a bare heartbeat
    // if it can't be parsed.
    val obj = try {
      // The engine's fields come first, and the state and attempt put afterwards replace any keys
      // of the same name.
      JSONObject(eng.statusJson())
    } catch (t: Throwable) {
      JSONObject()
    }
    obj.put("state", STATE_CONNECTED)
    obj.put(FIELD_ATTEMPT, owner)
    writeStatus(this, obj)
  }

  private fun stopEngine(shouldStopSelf: Boolean = true, silent: Boolean = false) {
    // Invalidate any in-flight start's generation first, so a connect worker that finishes
    // after this point cannot publish "connected" over this stop.
    val eng = synchronized(this) {
      generation++
      engine.also { engine = null }
    }
    running = false
    // Exceptions from stop are swallowed so that the status write and stopSelf still happen.
    if (eng != null) try { eng.stop() } catch (t: Throwable) {}
    if (!silent) {
      // Carries the current attempt, which for a STOP with a matching id is the attempt being
      // stopped.
      writeStatus(this, JSONObject().put("state", STATE_STOPPED).put(FIELD_ATTEMPT, attempt))
    }
    if (shouldStopSelf) stopSelf()
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    destroyed = true
    // Fence any still-running connect worker.
    val eng = synchronized(this) {
      generation++
      // Prefers an adopted engine and otherwise stops one still inside start(), which also
      // unblocks its worker.
      (engine ?: starting).also { engine = null }
    }
    val hadTransport = running
    running = false
    starting = null
    if (eng != null) try { eng.stop() } catch (t: Throwable) {}
    if (hadTransport) {
      writeStatus(this, JSONObject().put("state", STATE_STOPPED).put(FIELD_ATTEMPT, attempt))
    }
    super.onDestroy()
  }

  override fun onCreate() {
    super.onCreate()
    // A daemon thread, so it cannot keep the process alive; it exits through destroyed or an
    // interrupt.
    ticker.isDaemon = true
    ticker.start()
  }

  companion object {
    const val ACTION_START = "com.renletec.s_client.ikev2.START"
    const val ACTION_STOP = "com.renletec.s_client.ikev2.STOP"
    /**
     * Public because the intent extra and the status JSON share this key, which lets a reader
     * match a status to its attempt.
     */
    const val FIELD_ATTEMPT = "attempt"
    private const val EXTRA_REQUEST = "request"
    private const val EXTRA_PORT = "port"
    private const val EXTRA_SENT_AT = "sent_at"
    private const val EXTRA_ATTEMPT = "attempt"
    private const val STATE_CONNECTED = "connected"
    private const val STATE_DIALING = "dialing"
    private const val STATE_ERROR = "error"
    private const val STATE_STOPPED = "stopped"
    // How long acquireBusy() waits for a stuck start to release the lock before taking it over.
    private const val STUCK_START_WAIT_MS = 2000L

    /**
     * The one path shared by writeStatus and readStatus, in the app's private files directory.
     */
    fun statusFile(context: Context): File = File(File(context.filesDir, "ikev2"), "status.json")

    @Throws(JSONException::class)
    fun requestStart(context: Context, requestJson: String, socksPort: Int, attempt: String) {
      val intent = Intent(context, Ikev2EngineService::class.java)
        .setAction(ACTION_START)
        .putExtra(EXTRA_REQUEST, requestJson)
        .putExtra(EXTRA_PORT, socksPort)
        .putExtra(EXTRA_ATTEMPT, attempt)
        .putExtra(EXTRA_SENT_AT, SystemClock.elapsedRealtime())
      // A rejected start is reported as this attempt's error.
      try {
        // startService can throw, for example when background service starts are not allowed; the
        // error is then written from the caller's context.
        context.startService(intent)
      } catch (t: Throwable) {
        writeStatus(
          context,
          JSONObject()
            .put("state", STATE_ERROR)
            .put(FIELD_ATTEMPT, attempt)
            .put("message", "IKEv2 엔진 서비스를 시작하지 못했습니다.")
        )
      }
    }

    /**
     * Asks the service to stop. With an attempt id only that attempt is stopped; without one
     * the stop is stamped with its send time so a newer start is not torn down.
     */
    fun requestStop(context: Context, attempt: String? = null) {
      try {
        val intent = Intent(context, Ikev2EngineService::class.java).setAction(ACTION_STOP)
          .putExtra(EXTRA_SENT_AT, SystemClock.elapsedRealtime())
        // A null attempt leaves the extra off, which selects the send-time check in
        // onStartCommand.
        if (attempt != null) intent.putExtra(EXTRA_ATTEMPT, attempt)
        context.startService(intent)
      } catch (t: Throwable) {
        // Best-effort; failures are ignored.
      }
    }

    fun readStatus(context: Context): JSONObject? {
      val file = statusFile(context)
      if (!file.exists()) return null
      // Returns null both for a missing file and for unreadable or unparsable contents, so callers
      // cannot tell the two apart.
      return try { JSONObject(file.readText()) } catch (t: Throwable) { null }
    }

    fun writeStatus(context: Context, status: JSONObject) {
      val file = statusFile(context)
      // Swallow any failure: a failed write just leaves a staler status.
      try {
        file.parentFile?.mkdirs()
        // The full JSON goes to a sibling temp file of the writer's own and is renamed over
        // status.json, so a reader sees either the old or the new whole document; the copy
        // fallback overwrites in place.
        val tmp = File.createTempFile("status.json", ".tmp", file.parentFile)
        tmp.writeText(status.toString())
        if (!tmp.renameTo(file)) { tmp.copyTo(file, overwrite = true); tmp.delete() }
      } catch (t: Throwable) {}
    }
  }
}
