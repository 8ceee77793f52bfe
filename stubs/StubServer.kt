/*
 * Stand-in for the app's servers, which can't be had here: service.example
 * (app_screenshot_fetch.php, app_push_fetch.php, app_report.php), perf.example (app_perf.php) and the
 * site app-site.example (the static files under stubs/static). One HTTPS server on this machine; the
 * app reaches it through the JVM's https proxy properties and a trust store for its certificate, with
 * its own URLs unchanged. Used by the tests and by the README's start command.
 */
package stubs

import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    /** The secrets each endpoint signs with, as the app's objects name them. */
    private const val APP_SECRET = "REPLACE_WITH_APP_SECRET"
    private const val PERF_SECRET = "YOUR_REPORT_SECRET"
    private val HOSTS = listOf("service.example", "perf.example", "app-site.example")
    private val STATIC_DIR = File("stubs/static")

    /** The screenshot switch app_screenshot_fetch.php answers with. */
    @Volatile var block = "on"
    /** Fields of each device report received. */
    val reports = CopyOnWriteArrayList<Map<String, String>>()
    /** Each perf POST received: its parsed events. */
    val perfBatches = CopyOnWriteArrayList<List<JSONObject>>()
    /** Query of each push poll received. */
    val polls = CopyOnWriteArrayList<Map<String, String>>()
    /** Each static file request received: path and Cookie header. */
    val staticRequests = CopyOnWriteArrayList<Pair<String, String?>>()
    private val messages = CopyOnWriteArrayList<JSONObject>()

    private var ca: HeldCertificate? = null
    private var server: MockWebServer? = null

    fun perfEvents(): List<JSONObject> = perfBatches.flatten()

    /** Adds a push message with the next id. */
    fun addMessage(title: String, body: String, url: String? = null) = synchronized(messages) {
        val id = (messages.lastOrNull()?.getInt("id") ?: 0) + 1
        messages.add(JSONObject().put("id", id).put("title", title).put("body", body).apply { url?.let { put("url", it) } })
    }

    fun reset() {
        block = "on"
        listOf(reports, perfBatches, polls, staticRequests, messages).forEach { it.clear() }
    }

    /**
     * Makes the CA and names it in javax.net.ssl.trustStore. Must run before the app's clients are
     * built: they read the trust store once.
     */
    fun trust() {
        if (ca != null) return
        val authority = HeldCertificate.Builder().certificateAuthority(0).commonName("stub-ca").build()
        val store = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("stub-ca", authority.certificate) }
        val file = File.createTempFile("stub-trust", ".jks").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        ca = authority
    }

    /** Starts the server (once) and points the https proxy at it. */
    fun start() {
        trust()
        if (server != null) return
        val leaf = HeldCertificate.Builder().signedBy(ca!!).apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val certs = HandshakeCertificates.Builder().heldCertificate(leaf).build()
        server = MockWebServer().apply {
            useHttps(certs.sslSocketFactory(), true)
            dispatcher = object : Dispatcher() {
                // Turns the CONNECT tunnel to TLS.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            start()
        }
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server!!.port.toString())
    }

    /** Takes the server down, as when the servers can't be reached. */
    fun stop() {
        server?.shutdown()
        server = null
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun json(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    /** Whether [p]'s sig is md5 of the [fields]' values and [secret], joined by "|", as the app signs. */
    private fun signed(p: Map<String, String>, secret: String, vararg fields: String) =
        p["sig"] == md5((fields.map { p[it] } + secret).joinToString("|"))

    private fun refused() = json(403, JSONObject().put("status", 403).put("msg", "bad sig"))

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }

    private fun handle(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val host = (request.getHeader("Host") ?: request.getHeader(":authority"))?.substringBefore(":")
        val q = url.queryParameterNames.associateWith { url.queryParameter(it) ?: "" }
        return when ("$host${url.encodedPath}") {
            "service.example/app_screenshot_fetch.php" ->
                if (!signed(q, APP_SECRET, "device_id", "ts")) refused()
                else json(200, JSONObject().put("status", 200).put("block", block))
            "service.example/app_push_fetch.php" -> {
                if (!signed(q, APP_SECRET, "device_id", "since_id", "ts")) return refused()
                polls.add(q)
                val all = synchronized(messages) { messages.toList() }
                val latest = all.maxOfOrNull { it.getInt("id") } ?: 0
                val since = q["since_id"]?.toIntOrNull() ?: 0
                val shown = if (q["bootstrap"] == "1") emptyList() else all.filter { it.getInt("id") > since }
                json(200, JSONObject().put("status", 200).put("latest_id", latest).put("messages", JSONArray(shown)))
            }
            "service.example/app_report.php" -> {
                val f = form(request.body.readUtf8())
                if (!signed(f, APP_SECRET, "device_id", "ts")) return refused()
                reports.add(f)
                json(200, JSONObject().put("status", 200))
            }
            "perf.example/app_perf.php" -> {
                val f = form(request.body.readUtf8())
                if (!signed(f, PERF_SECRET, "device_id", "ts")) return refused()
                val arr = JSONArray(f["events"] ?: "[]")
                perfBatches.add((0 until arr.length()).map { arr.getJSONObject(it) })
                json(200, JSONObject().put("status", 200).put("count", arr.length()))
            }
            else -> siteFile(host, url.encodedPath, request)
        }
    }

    private fun siteFile(host: String?, path: String, request: RecordedRequest): MockResponse {
        val file = File(STATIC_DIR, path.removePrefix("/"))
        if (host != "app-site.example" || !file.isFile) {
            return MockResponse().setResponseCode(404)
        }
        staticRequests.add(path to request.getHeader("Cookie"))
        val type = mapOf("js" to "application/javascript; charset=utf-8", "css" to "text/css; charset=utf-8")[file.extension]
            ?: "application/octet-stream"
        return MockResponse().setHeader("Content-Type", type).setHeader("Cache-Control", "public, max-age=3600")
            .setBody(file.readText())
    }
}
