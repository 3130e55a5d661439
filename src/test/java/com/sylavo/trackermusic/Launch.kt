package com.sylavo.trackermusic

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Starts the app with Robolectric as its device, as Android's launcher would, or with -Dlink=URL as a
 * deep link would; runs about 10 s of app time, then prints what the screen holds. Not a test: the
 * test command leaves it out; `mvn -q test -Dtest=Launch [-Dlink=URL]` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val link = System.getProperty("link").orEmpty()
        val activity = start(if (link.isEmpty()) launcherIntent() else Intent(Intent.ACTION_VIEW, Uri.parse(link))).get()
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val overlay = when (View.VISIBLE) {
            activity.loadingOverlay.visibility -> "loading"
            activity.errorOverlay.visibility -> "offline"
            else -> "none (player shown)"
        }
        println("url:        ${shadowOf(activity.webView).lastLoadedUrl}")
        println("user agent: ${activity.webView.settings.userAgentString}")
        println("overlay:    $overlay")
        openDialog()?.let { println("dialog:     " + it.texts().joinToString(" | ")) }
        println("toast:      ${ShadowToast.getTextOfLatestToast()}")
    }
}
