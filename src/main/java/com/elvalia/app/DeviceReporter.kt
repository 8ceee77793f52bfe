/*
 * Provides a persistent per-install device id and sends a one-shot device report. getDeviceId
 * returns the stored id, or creates and saves a new one on first use. AppConfig and AppPush use
 * the same id in their signed requests. report builds a form with app version, brand, model, OS
 * version and screen size, and signs only the id and a seconds timestamp with SECRET. It POSTs the
 * form on a daemon thread and logs only the status code or the failure.
 */
package com.elvalia.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 设备统计识别：app_report.php
 *
 * 首次生成伪 UUID（"tsa_" 前缀）持久化，report 时 POST 上报。
 * sig=md5(device_id|ts|secret)。
 * 上报为"尽力而为"——失败完全静默（只打 Log），不在 UI 线程执行。
 */
object DeviceReporter {

    private const val TAG = "DeviceReporter"
    private const val REPORT_URL = "https://service.example/app_report.php"
    private const val SECRET = "REPLACE_WITH_APP_SECRET"

    private const val PREF_NAME = "elvalia_device_prefs"
    private const val KEY_UUID = "device_uuid"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /** 获取（或首次生成并持久化）伪 UUID，带 tsa_ 前缀 */
    fun getDeviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // A missing or blank stored value triggers generation of a new id.
        var id = sp.getString(KEY_UUID, null)
        if (id.isNullOrBlank()) {
            // The id is "tsa_" followed by a random UUID with its dashes removed, so 4 + 32 = 36
            // characters.
            id = "tsa_" + UUID.randomUUID().toString().replace("-", "")
            sp.edit().putString(KEY_UUID, id).apply()
        }
        return id
    }

    private fun md5(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * 异步（后台线程）上报一次设备信息。失败静默，不影响任何主流程。
     */
    fun report(ctx: Context) {
        Thread {
            try {
                val deviceId = getDeviceId(ctx)
                val ts = System.currentTimeMillis() / 1000
                // The signature covers only device_id and ts; the other form fields are not part
                // of it.
                val sig = md5("$deviceId|$ts|$SECRET")

                val appVer = try {
                    // versionName can be null, and a failed lookup also yields an empty string
                    // instead of aborting the report.
                    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
                } catch (e: Exception) { "" }

                // 屏幕分辨率：宽x高（像素）
                val metrics = ctx.resources.displayMetrics
                // For example, a display 1080 pixels wide and 2400 pixels high gives "1080x2400".
                val screen = "${metrics.widthPixels}x${metrics.heightPixels}"

                val form = FormBody.Builder()
                    .add("device_id", deviceId)
                    .add("app_ver", appVer)
                    .add("brand", Build.BRAND ?: "")
                    .add("model", Build.MODEL ?: "")
                    .add("os_ver", Build.VERSION.RELEASE ?: "")
                    .add("screen", screen)
                    .add("ts", ts.toString())
                    .add("sig", sig)
                    .build()

                val req = Request.Builder().url(REPORT_URL).post(form).build()
                // The response body is never read; use closes the response after the code is
                // logged.
                client.newCall(req).execute().use { resp ->
                    Log.d(TAG, "report result: ${resp.code}")
                    // 不解析业务体，不提示任何 UI
                }
            } catch (e: Exception) {
                Log.w(TAG, "report failed (ignored): ${e.message}")
            }
        }.apply {
            // As a daemon thread, it does not keep the JVM from exiting.
            isDaemon = true
            name = "device-report"
            start()
        }
    }
}
