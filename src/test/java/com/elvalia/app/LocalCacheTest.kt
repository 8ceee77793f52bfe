package com.elvalia.app

import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 7: a page's requests for static files are answered through LocalCache's disk cache. */
class LocalCacheTest : AppTestBase() {

    private fun intercept(wv: WebView, url: String, method: String = "GET", headers: Map<String, String> = emptyMap()): WebResourceResponse? =
        shadowOf(wv).webViewClient.shouldInterceptRequest(wv, request(url, method, headers))

    @Test
    fun staticFileIsServedWithCookieThenFromTheCache() {
        val wv = current(launch().get())
        CookieManager.getInstance().setCookie(SITE, "sid=abc")
        for (i in 1..2) {
            val r = intercept(wv, "$SITE/app.js?v=3", headers = mapOf("Accept" to "*/*"))!!
            assertEquals("application/javascript", r.mimeType)
            assertEquals("utf-8", r.encoding)
            assertEquals(200, r.statusCode)
            assertEquals("window.stubSiteScript = true;\n", r.data.use { it.readBytes().decodeToString() })
            val dropped = listOf("content-encoding", "content-length", "transfer-encoding")
            assertTrue(r.responseHeaders.keys.none { it.lowercase() in dropped })
        }
        assertEquals(listOf("/app.js" to "sid=abc"), StubServer.staticRequests)
    }

    @Test
    fun otherRequestsAreLeftToTheWebView() {
        val wv = current(launch().get())
        assertNull(intercept(wv, "$SITE/style.css", method = "POST"))
        assertNull(intercept(wv, "$SITE/style.css", headers = mapOf("range" to "bytes=0-")))
        assertNull(intercept(wv, "$SITE/posts/1"))
        assertNull(intercept(wv, "$SITE/style.css", headers = mapOf("Accept" to "video/webm,*/*")))
        assertNull(intercept(wv, "data:text/css,body{}"))
        assertTrue(StubServer.staticRequests.isEmpty())
        StubServer.stop()
        assertNull(intercept(wv, "$SITE/style.css"))
    }
}
