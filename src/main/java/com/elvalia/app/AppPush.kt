/*
 * Polls a signed endpoint for pushed messages and shows each one as a high-importance notification
 * that opens MainActivity. A persisted since_id and an inited flag shape each request. The first
 * successful poll sends bootstrap=1 and only stores latest_id as the baseline. Later polls post
 * every returned message and move since_id forward. Each poll runs once on its own daemon thread,
 * and any HTTP, parsing or network failure ends that poll with only a log line.
 */
package com.elvalia.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 推送通知：轮询拉取 app_push_fetch.php 下发的消息并在通知栏展示。
 * 请求带签名：sig=md5(device_id|since_id|ts|secret)。
 *
 * 拉取策略：
 *  - 首次（无 baseline）：bootstrap=1 静默取 latest_id 当基线，旧消息不推送；
 *  - 之后：带 since_id 拉新消息逐条发通知栏，并前移 since_id。
 *
 * 静默降级：轮询失败一律静默忽略。通知渠道 IMPORTANCE_HIGH。
 */
object AppPush {

    private const val TAG = "AppPush"
    private const val FETCH_URL = "https://service.example/app_push_fetch.php"
    private const val SECRET = "REPLACE_WITH_APP_SECRET"

    private const val PREF_NAME = "elvalia_push_prefs"
    private const val KEY_SINCE = "push_since_id"
    private const val KEY_INITED = "push_inited"

    private const val CHANNEL_ID = "elvalia_push_channel"

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun md5(s: String): String {
        val d = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns 0 until a baseline or a message id has been saved.
     */
    private fun sinceOf(ctx: Context): Int =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(KEY_SINCE, 0)

    private fun saveSince(ctx: Context, since: Int) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putInt(KEY_SINCE, since).apply()
    }

    private fun isInited(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getBoolean(KEY_INITED, false)

    private fun setInited(ctx: Context) {
        ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_INITED, true).apply()
    }

    /**
     * 轮询一次（后台线程）。成功拉到新消息则逐条发通知栏并前移 since_id；首次 bootstrap 仅定基线。
     */
    fun poll(ctx: Context) {
        Thread {
            try {
                val deviceId = DeviceReporter.getDeviceId(ctx)
                // The inited flag, not since_id, marks bootstrap. It is set only after a 200
                // response, so a failed first poll retries bootstrap the next time.
                val firstBoot = !isInited(ctx)
                val since = sinceOf(ctx)
                val ts = System.currentTimeMillis() / 1000
                // The signature covers device_id|since_id|ts|SECRET in that order. ts is in
                // seconds, and the same since value goes into the query.
                val sig = md5("$deviceId|$since|$ts|$SECRET")
                val url = "$FETCH_URL?device_id=$deviceId&since_id=$since&ts=$ts&sig=$sig" +
                    if (firstBoot) "&bootstrap=1" else ""

                val req = Request.Builder().url(url).get().build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@Thread
                    val body = resp.body?.string() ?: return@Thread
                    val json = JSONObject(body)
                    // A body status other than "200" ends the poll without touching since_id or
                    // the inited flag.
                    if (json.optString("status") != "200") return@Thread

                    // A response without latest_id leaves the baseline at 0.
                    val latestId = json.optInt("latest_id", 0)
                    if (firstBoot) {
                        // 首次静默吸收基线，旧消息不推送
                        saveSince(ctx, latestId)
                        setInited(ctx)
                    } else {
                        // A missing messages array is treated as empty, so nothing is shown and
                        // since_id stays where it is.
                        val messages = json.optJSONArray("messages") ?: JSONArray()
                        for (i in 0 until messages.length()) {
                            val m = messages.getJSONObject(i)
                            val title = m.optString("title", "通知")
                            val content = m.optString("body", "")
                            val jumpUrl = m.optString("url", "")
                            // The id serves as both the notification id and the PendingIntent
                            // request code. A message without an id falls back to 0.
                            val mid = m.optInt("id", 0)
                            showNotification(ctx, mid, title, content, jumpUrl)
                            // The comparison uses since as it was read at the start of this poll.
                            // For example, since 10 with ids 11 and 12 saves 11 and then 12.
                            if (mid > since) saveSince(ctx, mid)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "poll failed (ignored): ${e.message}")
            }
        }.apply { isDaemon = true; name = "app-push-poll"; start() }
    }

    private fun showNotification(ctx: Context, id: Int, title: String, content: String, jumpUrl: String) {
        // Without a NotificationManager the message is dropped, although poll still advances
        // since_id for it.
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        // Channels exist only on API 26 and later. The channel is created on first use and reused
        // while it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(CHANNEL_ID, "ELVALIA 通知", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "网站下发的推送通知"
            nm.createNotificationChannel(ch)
        }
        // 点击拉起主 APP；带 url 时以 push_url 附带
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already running in the task is brought
            // to the front and receives the intent through onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (jumpUrl.isNotBlank()) putExtra("push_url", jumpUrl)
        }
        // Using the message id as the request code gives each message its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the push_url extra if an id repeats.
        val pi = PendingIntent.getActivity(
            ctx, id, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setAutoCancel(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // Reusing an id replaces any notification already shown with that id.
        nm.notify(id, notif)
    }
}
