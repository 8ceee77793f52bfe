package com.elvalia.app

import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

class LaunchTest : AppTestBase() {

    @Test
    fun splashShowsLogoUntilTheFirstPageFinishes() {
        val c = launch()
        val a = c.get()
        assertNotNull(App.instance)
        val splash = field<FrameLayout>(a, "splash")
        val logo = splash.getChildAt(0) as ImageView
        assertEquals(R.drawable.site_logo, shadowOf(logo.drawable).createdFromResId)
        assertEquals(View.VISIBLE, splash.visibility)
        val first = current(a)
        assertEquals(SITE, shadowOf(first).lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, first.settings.mixedContentMode)

        finish(first, "$SITE/guest")
        assertEquals(View.GONE, splash.visibility)
        c.pause().stop().destroy()
        assertTrue(waitFor { StubServer.perfEvents().map { it.getString("ev") }.containsAll(listOf("ready", "cold_start", "first_screen")) })
    }

    @Test
    fun splashGoesAfterTwelveSecondsAtTheLatest() {
        val a = launch().get()
        val splash = field<FrameLayout>(a, "splash")
        idle(11_000)
        assertEquals(View.VISIBLE, splash.visibility)
        idle(1_000)
        assertEquals(View.GONE, splash.visibility)
    }
}
