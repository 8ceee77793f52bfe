package com.elvalia.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Job 6: a tapped push notification opens its url, on a fresh start and in a running activity. */
class PushTapTest : AppTestBase() {

    private fun topUrl(a: MainActivity) = shadowOf(current(a)).lastLoadedUrl

    @Test
    fun tappedNotificationOpensItsUrl() {
        val app = RuntimeEnvironment.getApplication()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val running = launch()
        idle(3_000)
        assertEquals(true, waitFor { StubServer.polls.any { it["bootstrap"] == "1" } })
        idle(500)
        StubServer.addMessage("with url", "a post", "$SITE/posts/7")
        StubServer.addMessage("no url", "just the app")
        idle(30_000)
        assertEquals(true, waitFor { shadowOf(nm).allNotifications.size == 2 })
        val taps = shadowOf(nm).allNotifications.sortedBy { it.extras.getString("android.title") }.map { n ->
            n.contentIntent.send()
            shadowOf(app).nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
        }
        val (noUrl, withUrl) = taps

        // The activity already runs: the intent comes through onNewIntent and the page opens at once.
        running.newIntent(withUrl)
        idle(0)
        assertEquals("$SITE/posts/7", topUrl(running.get()))
        assertEquals(2, pages(running.get()).size)

        // A fresh start opens the page after 1.5 s.
        val fresh = launch(Intent(withUrl)).get()
        idle(1_400)
        assertEquals(SITE, topUrl(fresh))
        idle(100)
        assertEquals("$SITE/posts/7", topUrl(fresh))

        // Without a url the app opens and no page.
        val plain = launch(Intent(noUrl)).get()
        idle(2_000)
        assertEquals(1, pages(plain).size)
    }
}
