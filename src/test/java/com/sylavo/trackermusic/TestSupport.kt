package com.sylavo.trackermusic

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

// What the tests and Launch share: starting MainActivity as Android would, and reading its screen.

fun launcherIntent(): Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)

fun start(intent: Intent = launcherIntent()): ActivityController<MainActivity> =
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()

/** The root FrameLayout holds the WebView, the loading overlay and the error overlay, in that order. */
fun MainActivity.screen(index: Int): View =
    (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(index)

val MainActivity.webView get() = screen(0) as WebView
val MainActivity.loadingOverlay get() = screen(1)
val MainActivity.errorOverlay get() = screen(2)
val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("TrackerNative") as MainActivity.WebAppInterface

fun View.texts(): List<TextView> = when (this) {
    is TextView -> listOf(this)
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** The dialog on screen, if any. */
fun openDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

fun Dialog.texts() = window!!.decorView.texts().filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

/** Runs the main looper until the condition holds, giving the updater's thread real time to answer. */
fun awaitMain(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out")
}
