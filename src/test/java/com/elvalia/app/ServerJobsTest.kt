package com.elvalia.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Jobs 2 to 5: the screenshot switch, device report, perf report and push poll, against stubs/. */
class ServerJobsTest : AppTestBase() {

    @Test
    fun screenshotSwitchOffIsAppliedCachedAndKeptWhenARefreshFails() {
        val ctx = RuntimeEnvironment.getApplication()
        StubServer.block = "off"
        val first = launch().get()
        assertTrue(waitFor { !secure(first) })
        assertFalse(AppConfig.cachedBlock(ctx))

        StubServer.stop()
        val next = launch().get()
        assertFalse(secure(next))
        idle(1_000)
        Thread.sleep(500)
        idle(100)
        assertFalse(secure(next))
        assertFalse(AppConfig.cachedBlock(ctx))
    }

    @Test
    fun deviceReportIsSignedAndKeepsItsId() {
        launch()
        assertTrue(waitFor { StubServer.reports.size == 1 })
        val r = StubServer.reports[0]
        assertTrue(r["device_id"]!!.matches(Regex("tsa_[0-9a-f]{32}")))
        assertEquals("3.6.9", r["app_ver"])
        assertEquals(setOf("device_id", "app_ver", "brand", "model", "os_ver", "screen", "ts", "sig"), r.keys)
        launch()
        assertTrue(waitFor { StubServer.reports.size == 2 })
        assertEquals(r["device_id"], StubServer.reports[1]["device_id"])
    }

    private fun labels() = StubServer.perfBatches.map { b -> b.map { it.getString("label") } }

    @Test
    fun perfEventsGoOutOnErrorAtTwelveAndAfterAFailure() {
        launch()
        PerfReporter.log("error", "boom", 5, 0)
        assertTrue(waitFor { labels().any { "boom" in it } })

        for (i in 1..11) PerfReporter.log("tap", "b$i", 1, 1)
        Thread.sleep(300)
        assertFalse(labels().flatten().contains("b1"))
        PerfReporter.log("tap", "b12", 1, 1)
        assertTrue(waitFor { labels().any { it.containsAll((1..12).map { i -> "b$i" }) } })

        StubServer.stop()
        PerfReporter.log("error", "lost", 1, 0)
        Thread.sleep(500)
        StubServer.start()
        PerfReporter.log("error", "after", 1, 0)
        assertTrue(waitFor { labels().any { it == listOf("lost", "after") } })
    }

    @Test
    fun firstPollSetsTheBaselineThenNewMessagesShowOnce() {
        val nm = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        StubServer.addMessage("old", "before the app")
        launch()
        idle(3_000)
        assertTrue(waitFor { StubServer.polls.any { it["bootstrap"] == "1" } })
        idle(4_000)
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        StubServer.addMessage("hello", "new body")
        idle(30_000)
        assertTrue(waitFor { shadowOf(nm).allNotifications.size == 1 })
        val n = shadowOf(nm).allNotifications[0]
        assertEquals("hello", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("new body", n.extras.getString(Notification.EXTRA_TEXT))
        idle(30_000)
        assertTrue(waitFor { StubServer.polls.last()["since_id"] == "2" })
        assertEquals(1, shadowOf(nm).allNotifications.size)
    }
}
