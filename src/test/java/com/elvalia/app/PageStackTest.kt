package com.elvalia.app

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Jobs 8, 9, 10, 11 and 16: the page stack, the TiksNav bridge, prefetch and warm-up, links, new windows. */
@Suppress("DEPRECATION")
class PageStackTest : AppTestBase() {

    private fun link(a: MainActivity, url: String, from: WebView = current(a)) =
        shadowOf(from).webViewClient.shouldOverrideUrlLoading(from, request(url))

    /** Calls TiksNav as the page's script does, then runs what it posts. */
    private fun nav(a: MainActivity, method: String, arg: String? = null) {
        val bridge = shadowOf(current(a)).getJavascriptInterface("TiksNav")
        if (arg == null) bridge.javaClass.getMethod(method).invoke(bridge)
        else bridge.javaClass.getMethod(method, String::class.java).invoke(bridge, arg)
        idle(0)
    }

    private fun urls(a: MainActivity) = pages(a).map { shadowOf(it).lastLoadedUrl }
    private fun cache(a: MainActivity): Map<String, WebView> = field(a, "detailCache")

    @Test
    fun linkOpensAPageOnTopAndBackKeepsItForReuse() {
        val a = launch().get()
        assertTrue(link(a, "$SITE/posts/1"))
        val detail = current(a)
        assertEquals(listOf(SITE, "$SITE/posts/1"), urls(a))
        finish(detail)
        PerfReporter.flush()
        assertTrue(waitFor { StubServer.perfEvents().any { it.getString("ev") == "detail" && it.getString("label") == "$SITE/posts/1" } })

        a.onBackPressed()
        assertEquals(listOf(SITE), urls(a))
        assertSame(detail, cache(a)["$SITE/posts/1"])
        assertTrue(link(a, "$SITE/posts/1"))
        assertSame(detail, current(a))
        assertTrue(cache(a).isEmpty())
    }

    @Test
    fun stackRules() {
        val a = launch().get()
        link(a, "$SITE/posts/1")
        // A page in its first 1.5 s, the same URL, and a hash or query change stay in place.
        assertFalse(link(a, "$SITE/posts/2"))
        idle(1_500)
        assertFalse(link(a, "$SITE/posts/1"))
        assertFalse(link(a, "$SITE/posts/1#c"))
        assertFalse(link(a, "$SITE/posts/1?p=2"))
        assertFalse(link(a, "$SITE/posts/2", from = pages(a)[0]))
        assertEquals(2, pages(a).size)
        // A URL already in the stack is shown again.
        assertTrue(link(a, "$SITE/posts/2"))
        idle(1_500)
        val second = pages(a)[1]
        assertTrue(link(a, "$SITE/posts/1"))
        assertSame(second, current(a))
        assertEquals(3, pages(a).size)

        // At most 12 pages, and 6 detail pages in the cache, one per URL.
        for (i in 3..14) nav(a, "navigate", "/posts/$i")
        assertEquals(12, pages(a).size)
        assertEquals("$SITE/posts/14", shadowOf(current(a)).lastLoadedUrl)
        repeat(11) { a.onBackPressed() }
        assertEquals(listOf(SITE), urls(a))
        assertEquals((4..9).map { "$SITE/posts/$it" }.toSet(), cache(a).keys)

        // On the last page, back goes back in its history, or leaves.
        shadowOf(current(a)).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(current(a)).goBackInvocations)
        assertFalse(a.isFinishing)
        shadowOf(current(a)).setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun tiksNavNavigatesSwitchesTabsAndGoesBack() {
        val a = launch().get()
        finish(current(a))
        assertTrue(shadowOf(current(a)).lastEvaluatedJavascript.contains("B.switchTab(u)"))
        nav(a, "navigate", "posts/3")
        nav(a, "navigate", "/posts/4")
        assertEquals(listOf(SITE, "$SITE/posts/3", "$SITE/posts/4"), urls(a))
        nav(a, "switchTab", "/")
        assertEquals(listOf(SITE), urls(a))
        assertEquals(setOf("$SITE/posts/3", "$SITE/posts/4"), cache(a).keys)
        nav(a, "switchTab", "explore")
        assertEquals(listOf(SITE, "$SITE/explore"), urls(a))
        nav(a, "goBack")
        assertEquals(listOf(SITE), urls(a))
    }

    @Test
    fun prefetchThenTabWarmupAfterTheSplash() {
        val c = launch()
        val a = c.get()
        finish(current(a), SITE)
        val prefetch = field<WebView>(a, "prefetchWebView")
        val loaded = mutableListOf(shadowOf(prefetch).lastLoadedUrl)
        for (i in 1..7) {
            if (i % 2 == 0) finish(prefetch) else idle(1_200)
            loaded += shadowOf(prefetch).lastLoadedUrl
        }
        assertEquals(listOf("/", "/discover", "/search", "/notifications", "/messages", "/me", "/live", "/posts/new").map { SITE + it }, loaded)
        assertEquals(View.VISIBLE, field<View>(a, "splash").visibility)
        finish(prefetch)
        assertTrue(shadowOf(prefetch).wasDestroyCalled())
        assertNull(field<WebView?>(a, "prefetchWebView"))
        assertEquals(View.GONE, field<View>(a, "splash").visibility)

        val home = current(a)
        val warm = field<Map<WebView, String>>(a, "warmTargets")
        idle(800)
        for (tab in listOf("/explore", "/chats")) {
            val wv = warm.keys.single()
            assertEquals(SITE + tab, shadowOf(wv).lastLoadedUrl)
            finish(wv)
        }
        // A warm page that fails is dropped.
        val failed = warm.keys.single()
        assertEquals("$SITE/notifications", shadowOf(failed).lastLoadedUrl)
        shadowOf(failed).webViewClient.onReceivedError(failed, request("$SITE/notifications", mainFrame = true), null)
        assertTrue(shadowOf(failed).wasDestroyCalled())
        assertEquals(listOf("/explore", "/chats", "").map { SITE + it }, urls(a))
        assertSame(home, current(a))
        assertTrue(pages(a).filter { it !== home }.all { it.visibility == View.GONE })
        // A warm page still loading goes with the activity.
        idle(0)
        val loading = warm.keys.single()
        c.pause().stop().destroy()
        assertTrue(shadowOf(loading).wasDestroyCalled())
    }

    @Test
    fun externalLinksOpenThroughActionView() {
        val a = launch().get()
        for (url in listOf("tel:10086", "$SITE/app/elvalia.apk")) {
            assertTrue(link(a, url))
            val started = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        assertEquals(1, pages(a).size)
    }

    @Test
    fun windowOpenPutsTheNewWebViewOnTop() {
        val a = launch().get()
        val home = current(a)
        val transport = home.WebViewTransport()
        val msg = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }
        assertTrue(shadowOf(home).webChromeClient.onCreateWindow(home, false, true, msg))
        assertEquals(2, pages(a).size)
        assertSame(transport.webView, current(a))
        assertEquals(View.VISIBLE, current(a).visibility)
        assertEquals(View.GONE, home.visibility)
    }
}
