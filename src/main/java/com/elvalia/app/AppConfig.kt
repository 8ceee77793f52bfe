/*
 * Fetches a remote on/off switch for screenshot blocking and keeps it in SharedPreferences.
 * refresh signs a GET with an MD5 of the device id, a seconds timestamp and SECRET, runs it on a
 * daemon thread, stores the result and posts it to the main thread. cachedBlock reads the stored
 * value synchronously. Only an explicit "off" turns blocking off, in both the response and the
 * cache, so a missing field, a failed request or a fresh install all leave blocking on.
 */
package com.elvalia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 远程动态配置：app_screenshot_fetch.php 下发的截图拦截开关。
 * 条目只收"关"，未下发默认"开"。
 *
 * 可靠性约束：
 *   - refresh 把结果写 SP 缓存，并通过回调即时回灌；
 *   - cachedBlock 同步读缓存：有缓存沿用缓存，无缓存默认"开"
 *     （接口失败/无网时维持原拦截行为）。
 *   - 请求带签名：sig=md5(device_id|ts|secret)。
 */
object AppConfig {

    private const val TAG = "AppConfig"
    private const val FETCH_URL = "https://service.example/app_screenshot_fetch.php"
    private const val SECRET = "REPLACE_WITH_APP_SECRET"

    private const val PREF = "elvalia_app_config"
    /** 截图拦截 key（on=拦截 / off=不拦） */
    private const val KEY_BLOCK = "screenshot_block"

    /**
     * Posting through this main-looper handler makes onBlock run on the main thread, although the
     * fetch itself runs on a background thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    private fun md5(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        // Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the 16-byte digest
        // always yields 32 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    /** 读上次缓存的截图拦截开关（默认 on；无缓存/未下发均维持拦截） */
    fun cachedBlock(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_BLOCK, "on") != "off"

    /** 后台拉取最新截图拦截开关，成功则写缓存并在主线程回调 onBlock */
    fun refresh(ctx: Context, onBlock: (Boolean) -> Unit) {
        Thread {
            try {
                val deviceId = DeviceReporter.getDeviceId(ctx)
                val ts = System.currentTimeMillis() / 1000
                val sig = md5("$deviceId|$ts|$SECRET")
                val url = "$FETCH_URL?device_id=$deviceId&ts=$ts&sig=$sig"
                client.newCall(Request.Builder().url(url).get().build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val body = resp.body?.string() ?: return@Thread
                    val json = JSONObject(body)
                    // A successful HTTP response whose body status is not "200" leaves both the
                    // cache and the callback untouched.
                    if (json.optString("status") != "200") return@Thread
                    val block = json.optString("block", "on") != "off"
                    ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                        .edit().putString(KEY_BLOCK, if (block) "on" else "off").apply()
                    // apply updates the in-memory preferences at once, so a cachedBlock call made
                    // from inside the callback already sees the new value.
                    mainHandler.post { onBlock(block) }
                }
            } catch (e: Exception) {
                // 静默降级：失败时沿用上次缓存/默认开
                Log.w(TAG, "refresh failed (keep cached): ${e.message}")
            }
        }.apply { isDaemon = true; name = "app-config"; start() }
    }
}
