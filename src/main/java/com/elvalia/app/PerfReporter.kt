/*
 * Collects perf and error events in an in-memory queue and posts them in batches, as a signed
 * form, on a background thread. init must be called first, because log and flush do nothing until
 * it has run. log clamps each field, appends the event, and trims the queue to MAX_QUEUE. It
 * flushes on an error, on a warm event with hit 0, or once the queue reaches FLUSH_AT. flush takes
 * the whole queue as one batch under the lock. If sending fails, it puts the batch back at the
 * front when it fits.
 */
package com.elvalia.app

import android.content.Context
import android.util.Log
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 轻量性能上报 —— 把 perf/error 事件批量 POST 到服务器。
 *
 * 签名: sig = md5(device_id + '|' + ts + '|' + SECRET)
 *
 * 满足以下任一条件时后台上报:
 *   - 攒够 FLUSH_AT 条
 *   - 收到 error 事件
 *   - 收到 warm hit=0
 *
 * form 字段: device_id / app_ver / ts / sig / events (JSON 数组)
 */
object PerfReporter {
    private const val TAG = "PerfReporter"
    private const val REPORT_URL = "https://perf.example/app_perf.php"
    private const val SECRET = "YOUR_REPORT_SECRET"
    private const val FLUSH_AT = 12
    /**
     * When the queue goes past this size, the oldest event is dropped.
     */
    private const val MAX_QUEUE = 200

    /**
     * ts is Unix seconds, taken when the event is logged, and is separate from the send time.
     */
    private data class Ev(val ev: String, val label: String, val cost: Int, val hit: Int, val ts: Int)

    private val queue = mutableListOf<Ev>()
    private var started = false
    private var appCtx: Context? = null
    private var appVer = ""

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .build()

    private fun md5(s: String): String {
        val md = MessageDigest.getInstance("MD5")
        // Each byte becomes two lowercase hex digits, giving a 32-character string.
        return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Later calls are ignored, so the first context and version stay.
     */
    fun init(context: Context) {
        if (started) return
        started = true
        appCtx = context.applicationContext
        // A null versionName or a lookup failure both give "".
        appVer = try {
            context.applicationContext.packageManager.getPackageInfo(context.applicationContext.packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
    }

    fun log(ev: String, label: String, cost: Long, hit: Int) {
        if (!started) return
        // The label is cut to 120 characters, cost is clamped to 0..600000, and hit to 0..2. For
        // example, cost 700000 becomes 600000 and hit 5 becomes 2.
        val item = Ev(ev, if (label.length > 120) label.substring(0, 120) else label,
            cost.coerceIn(0, 600_000).toInt(), hit.coerceIn(0, 2),
            (System.currentTimeMillis() / 1000).toInt())
        synchronized(queue) {
            queue.add(item)
            if (queue.size > MAX_QUEUE) queue.removeAt(0)
        }
        // error / warm hit=0 即时上报,其它攒批
        if (item.ev == "error" || (item.ev == "warm" && item.hit == 0) || queue.size >= FLUSH_AT) flush()
    }

    /** 若队列非空则立即后台上报 */
    fun flush() {
        if (!started) return
        val batch: List<Ev>
        synchronized(queue) {
            if (queue.isEmpty()) return
            // The queue is copied and then cleared under the lock, so events logged during the
            // upload start a new queue.
            batch = ArrayList(queue)
            queue.clear()
        }
        val ctx = appCtx ?: return
        Thread {
            try {
                val deviceId = DeviceReporter.getDeviceId(ctx)
                val ts = System.currentTimeMillis() / 1000
                // Signed with the send time, not the event times, so the signature covers the
                // device id and the batch's ts.
                val sig = md5(deviceId + "|" + ts + "|" + SECRET)
                val arr = JSONArray()
                for (e in batch) {
                    arr.put(JSONObject().apply {
                        put("ev", e.ev); put("label", e.label)
                        put("cost", e.cost); put("hit", e.hit); put("ts", e.ts)
                    })
                }
                val body = FormBody.Builder()
                    .add("device_id", deviceId).add("app_ver", appVer)
                    .add("ts", ts.toString()).add("sig", sig)
                    .add("events", arr.toString()).build()
                val req = Request.Builder().url(REPORT_URL).post(body).build()
                client.newCall(req).execute().use { r ->
                    Log.d(TAG, "flush ${batch.size} events -> ${r.code}")
                    // A non-2xx response is thrown so that it reaches the requeue path. use closes
                    // the response either way.
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                }
            } catch (e: Exception) {
                // fire-and-forget: 失败把批次塞回队列(限长)
                synchronized(queue) { if (queue.size + batch.size <= MAX_QUEUE) queue.addAll(0, batch) }
                Log.w(TAG, "flush failed (requeued): ${e.message}")
            }
        }.apply { isDaemon = true; name = "perf-report" }.start()
    }
}
