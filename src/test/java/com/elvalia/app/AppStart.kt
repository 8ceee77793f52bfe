package com.elvalia.app

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer

/**
 * The README's start command, not a test: Robolectric creates App and MainActivity from the
 * manifest, the app runs for 40 s of app time against the stand-in of stubs/ and is closed; this
 * prints what it did and saves the screen at launch (the splash) as target/start-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppTestBase() {

    @Test
    fun start() {
        StubServer.addMessage("欢迎", "an older message: the first poll only takes it as the baseline")
        val c = launch()
        val a = c.get()
        idle(500)
        val decor = a.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(screen))
        val png = File("target/start-screen.png")
        png.outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }

        idle(10_000)
        StubServer.addMessage("新消息", "a message added after the start", "$SITE/posts/1")
        idle(30_000)
        val stack = pages(a).map { shadowOf(it).lastLoadedUrl }
        val first = stack.first()
        c.pause().stop().destroy()
        Thread.sleep(1_000)

        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("""
            |== ELVALIA app, 41 s of app time under Robolectric ==
            |first page loads:     $first
            |pages in the stack:   $stack
            |splash gone:          ${field<FrameLayout>(a, "splash").visibility == View.GONE}
            |FLAG_SECURE on:       ${secure(a)} (stand-in's switch: ${StubServer.block})
            |device reports:       ${StubServer.reports}
            |perf events:          ${StubServer.perfEvents().map { "${it.getString("ev")}(${it.getString("label")})" }}
            |push polls:           ${StubServer.polls.map { "since_id=${it["since_id"]}" + if (it["bootstrap"] == "1") " bootstrap" else "" }}
            |notifications shown:  ${shadowOf(nm).allNotifications.map { shadowOf(it).contentTitle }}
            |screen at launch:     ${png.absolutePath} (${screen.width}x${screen.height})
            """.trimMargin())
    }
}
