package com.elvalia.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.time.Duration
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/** Launches MainActivity as the manifest starts it, against the stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    companion object {
        const val SITE = "https://app-site.example"

        @BeforeClass @JvmStatic
        fun trustStub() = StubServer.trust()
    }

    @Before
    fun startStub() {
        StubServer.start()
        StubServer.reset()
    }

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main looper's clock on by [ms], giving the app's network threads time to answer. */
    fun idle(ms: Long) {
        var left = ms
        while (left > 0) {
            val step = minOf(left, 250L)
            Thread.sleep(15)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits (real time, at most 5 s) until [done] holds, running posted main-thread work. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> field(a: MainActivity, name: String): T =
        MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(a) as T

    fun secure(a: MainActivity) = a.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    fun pages(a: MainActivity): List<WebView> = field(a, "pages")

    fun current(a: MainActivity): WebView = pages(a)[field(a, "currentIndex")]

    /** The page finishes loading [url], as the WebView tells its client. */
    fun finish(wv: WebView, url: String = shadowOf(wv).lastLoadedUrl) {
        shadowOf(wv).webViewClient.onPageFinished(wv, url)
    }

    fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap(), mainFrame: Boolean = false) =
        object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = headers
        }
}
