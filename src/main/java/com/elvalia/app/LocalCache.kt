/*
 * Sends WebView GET requests for static assets (scripts, styles, images, fonts, source maps)
 * through one OkHttp client with a 256 MB disk cache, so repeat loads can be served from disk
 * under normal HTTP caching rules. init must run before intercept. If it has not, client() throws
 * inside intercept's try block, and every request falls back to WebView. intercept returns null
 * for anything it declines. Otherwise it copies the request headers and the WebView's cookies,
 * runs the call, and converts the OkHttp response into a WebResourceResponse.
 */
package com.elvalia.app

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * WebView HTTP cache: JS/CSS/image/font come from disk on repeat loads.
 * Dynamic API/data is left alone.
 */
object LocalCache {
    private lateinit var client: OkHttpClient

    fun init(context: Context) {
        val dir = File(context.cacheDir, "webview_http_cache")
        val cache = Cache(dir, 256L * 1024 * 1024)  // 256 MB
        client = OkHttpClient.Builder()
            .cache(cache)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** Intercept a cacheable resource; null -> let WebView handle it normally. */
    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        // Schemes other than http and https, such as data: or blob:, are left to WebView.
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        if (!request.method.equals("GET", ignoreCase = true)) return null

        // Skip Range/partial requests (audio/video seeking)
        val headers = request.requestHeaders
        // Header names are matched ignoring case, so "range" is skipped too.
        if (headers.keys.any { it.equals("Range", ignoreCase = true) }) return null

        // The query is dropped and the path is lowercased, so "/app.JS?v=3" becomes "/app.js" and
        // matches ".js".
        val path = url.substringBefore("?").lowercase(Locale.getDefault())
        val isStatic = STATIC_EXT.any { path.endsWith(it) }
        if (!isStatic) return null

        // Skip media requests
        val accept = headers.entries.firstOrNull {
            it.key.equals("Accept", ignoreCase = true)
        }?.value ?: ""
        // The Accept header is checked ignoring case, and a missing header counts as empty.
        if (accept.contains("audio/", true) || accept.contains("video/", true)) return null
        if (MEDIA_EXT.any { path.endsWith(it) }) return null

        return try {
            val builder = Request.Builder().url(url)
            for ((k, v) in request.requestHeaders) {
                if (k.equals("Cookie", true)) continue        // do cookies separately below
                // A GET carries no body, so a copied length header would not apply.
                if (k.equals("Content-Length", true)) continue
                builder.header(k, v)
            }
            // Attach the WebView's cookies for this URL
            var wcookie: String? = null
            try {
                wcookie = CookieManager.getInstance().getCookie(url)
            } catch (_: Exception) {}
            // The WebView cookie jar replaces any Cookie header on the request. If it has none for
            // this URL, no Cookie header is sent.
            if (!wcookie.isNullOrEmpty()) builder.header("Cookie", wcookie)

            // This is a blocking call, and OkHttp's cache decides whether the answer comes from
            // disk or the network.
            val resp = client().newCall(builder.build()).execute()
            val body = resp.body ?: return null
            val ctMime = resp.header("Content-Type") ?: "application/octet-stream"
            val parts = ctMime.split(";")
            // For example, "text/css; charset=\"utf-8\"" gives mime "text/css" and enc "utf-8". An
            // empty type falls back to octet-stream.
            val mime = parts[0].trim().ifEmpty { "application/octet-stream" }
            var enc: String? = null
            for (p in parts.drop(1)) {
                val t = p.trim()
                if (t.startsWith("charset=", true)) enc = t.substringAfter("=").trim().trim('"')
            }
            // Only the first value of a repeated header survives. toMultimap's names are lower case:
            // the map ignores case, so the removes below match them.
            val responseHeaders = resp.headers.toMultimap().mapValues { it.value.firstOrNull() ?: "" }
                .toSortedMap(String.CASE_INSENSITIVE_ORDER)
            // Drop encoding/length headers
            responseHeaders.remove("Content-Encoding")
            // The body is passed on as a raw stream, so length and coding headers from the network
            // are not handed to WebView.
            responseHeaders.remove("Content-Length")
            responseHeaders.remove("Transfer-Encoding")
            val code = resp.code
            // WebResourceResponse rejects an empty reason phrase, and HTTP/2 responses carry an
            // empty message.
            val reason = resp.message.ifEmpty { if (code == 206) "Partial Content" else "OK" }
            // The stream is handed over unread, so the response stays open until the stream is
            // consumed.
            WebResourceResponse(mime, enc, code, reason, responseHeaders, body.byteStream())
        } catch (_: Exception) {
            // Network errors, an uninitialized client and a status code that WebResourceResponse
            // rejects all become null.
            null
        }
    }

    private fun client(): OkHttpClient = client

    /**
     * Each entry is matched against the end of the lowercased path with its query removed.
     */
    private val STATIC_EXT = listOf(
        ".js", ".css", ".png", ".jpg", ".jpeg", ".gif", ".webp", ".svg", ".ico",
        ".woff", ".woff2", ".ttf", ".eot", ".map"
    )
    // Media is never cached
    private val MEDIA_EXT = listOf(
        ".mp3", ".mp4", ".m4a", ".aac", ".ogg", ".oga", ".opus", ".wav",
        ".webm", ".weba", ".flac", ".3gp", ".mov", ".mkv"
    )
}
