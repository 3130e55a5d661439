/*
 * Tests MainActivity under Robolectric. They cover how the WebView is set up and loaded, how the
 * loading, error and player views switch, which deep links are accepted, how media-session
 * commands and media keys become JavaScript, the two-press back exit, the bridge's device answers
 * and how lifecycle events reach the WebView and the session. Private state, namely the activity's
 * `mediaSession` and the session's playback state and callback, is read by reflection. Page events
 * are fed straight to the WebView's client, with hand-built requests and errors. Each JavaScript
 * check reads the shadow WebView's last evaluated script.
 */
package com.sylavo.trackermusic

import android.app.ActivityManager
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reads the activity's private `mediaSession` field; the result is null when the field holds
     * no session.
     */
    private val MainActivity.session
        get() = MainActivity::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }.get(this) as MediaSession?

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** What the system does for a controller's command: it reaches the session through dispatchPlay and the like. */
    private fun MediaSession.dispatch(command: String) = MediaSession::class.java
        .getDeclaredMethod(command, MediaSessionManager.RemoteUserInfo::class.java).apply { isAccessible = true }
        .invoke(this, MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000))

    /**
     * The `as PlaybackState` cast throws if the session has no playback state yet, so it is only
     * read after the app has set one.
     */
    private val MediaSession.state
        get() = (MediaSession::class.java.getDeclaredField("mPlaybackState").apply { isAccessible = true }.get(this) as PlaybackState).state

    /**
     * A stub request; the default URL is a script on the player host, standing for a subresource
     * unless `mainFrame` is true.
     */
    private fun request(mainFrame: Boolean, url: String = "https://player.site-a.example/x.js") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * A DNS failure, the error a lost connection gives when a page loads.
     */
    private val hostLookupFailed = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun launcherStartLoadsThePlayerFullScreenBehindTheLoadingOverlay() {
        val activity = start().get()
        val webView = activity.webView
        // A launcher start loads the player host's root page.
        assertEquals("https://player.site-a.example/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
        // The user agent ends with the platform (`Android` here, `AndroidTV` on a TV) and the app
        // version.
        assertTrue(webView.settings.userAgentString.endsWith(" TrackerMusic/Android (Version 1.0.2)"))
        // The WebView stays hidden behind the loading overlay until a page finishes.
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(activity.session!!.isActive)
    }

    @Test
    fun pageFinishedShowsTheWebViewAndInjectsTheUpdateJsonFetch() {
        val activity = start().get()
        val webView = activity.webView
        // Simulates the page finishing without any network.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://player.site-a.example/")
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        assertEquals(View.GONE, activity.errorOverlay.visibility)
        assertEquals(View.VISIBLE, webView.visibility)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The injected script fetches `/update.json` from the page's own origin and passes the
        // text to `TrackerNative.onUpdateJson`, the entry point AppUpdaterTest calls directly.
        assertTrue(script.contains("fetch('/update.json") && script.contains("TrackerNative.onUpdateJson"))
    }

    @Test
    fun deepLinksToTheListedHostsLoadAsHttpsAndOthersAreIgnored() {
        // An `http` link to a listed host is loaded as `https`, with its path unchanged.
        val controller = start(Intent(Intent.ACTION_VIEW, Uri.parse("http://player.site-b.example/track/42")))
        val webView = controller.get().webView
        assertEquals("https://player.site-b.example/track/42", shadowOf(webView).lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://site-a.example/album/7")))
        assertEquals("https://site-a.example/album/7", shadowOf(webView).lastLoadedUrl)
        // A link to an unlisted host is ignored, so the last loaded URL stays the previous one.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/album/7")))
        assertEquals("https://site-a.example/album/7", shadowOf(webView).lastLoadedUrl)

        // A link on the page stays in the player only for its own hosts; others open outside it.
        val client = shadowOf(webView).webViewClient
        // `false` lets the WebView load the link itself; `true` means the app took it and sent it
        // to an outside activity instead.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(true, "https://player.site-b.example/track/9")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request(true, "https://elsewhere.example/album/7")))
        assertEquals(Uri.parse("https://elsewhere.example/album/7"), shadowOf(controller.get()).nextStartedActivity.data)
    }

    @Test
    fun mainFrameErrorShowsTheOfflineScreenAndRetryReloadsTheLastLink() {
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://player.site-a.example/track/1"))).get()
        val webView = activity.webView
        val client = shadowOf(webView).webViewClient
        // An error on a subresource changes nothing, and the loading overlay stays up.
        client.onReceivedError(webView, request(mainFrame = false), hostLookupFailed)
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertEquals(View.GONE, activity.errorOverlay.visibility)

        // A main-frame error hides the loading overlay and the WebView and shows the offline
        // screen.
        client.onReceivedError(webView, request(mainFrame = true), hostLookupFailed)
        assertEquals(View.GONE, activity.loadingOverlay.visibility)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, activity.errorOverlay.visibility)
        val texts = activity.errorOverlay.texts()
        // The first TextView is the heading and the last one, clicked below, is the retry control.
        assertEquals("CONNECTION OFFLINE", texts.first().text)
        // The failed page still finishes, on the WebView's own error page; the offline screen stays.
        client.onPageFinished(webView, "https://player.site-a.example/track/1")
        assertEquals(View.VISIBLE, activity.errorOverlay.visibility)
        assertEquals(View.GONE, webView.visibility)

        // Changes `lastLoadedUrl`, so the assertion after the retry proves a fresh load of the
        // link rather than a stale value.
        webView.loadUrl("about:blank")
        texts.last().performClick()
        assertEquals(View.VISIBLE, activity.loadingOverlay.visibility)
        assertEquals(View.GONE, activity.errorOverlay.visibility)
        assertEquals("https://player.site-a.example/track/1", shadowOf(webView).lastLoadedUrl)
        // After the retry, a finished page shows the WebView again, so the retry clears the error
        // state that kept it hidden.
        client.onPageFinished(webView, "https://player.site-a.example/track/1")
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun mediaSessionCallbacksAndMediaKeysSendTheirScripts() {
        val activity = start().get()
        val shadow = shadowOf(activity.webView)
        val session = activity.session!!
        // Runs the action, drains the looper and returns the latest evaluated script; if the
        // action evaluated nothing, this is still the previous one.
        fun sent(action: () -> Unit): String { action(); idle(); return shadow.lastEvaluatedJavascript }

        // Play and pause toggle only from the other state, so a repeated command cannot invert playback.
        assertEquals("if(window.app && window.app.audio && window.app.audio.isPlaying){ window.app.togglePlay(); }", sent { session.dispatch("dispatchPause") })
        // The session's own playback state follows the command, as well as the script.
        assertEquals(PlaybackState.STATE_PAUSED, session.state)
        assertEquals("if(window.app && window.app.audio && !window.app.audio.isPlaying){ window.app.togglePlay(); }", sent { session.dispatch("dispatchPlay") })
        assertEquals(PlaybackState.STATE_PLAYING, session.state)
        assertTrue(sent { session.dispatch("dispatchNext") }.contains("window.app.nextTrack()"))
        assertTrue(sent { session.dispatch("dispatchPrevious") }.contains("window.app.prevTrack()"))
        // Stop sends the same guarded toggle as pause and leaves the session paused.
        assertTrue(sent { session.dispatch("dispatchStop") }.contains("window.app.audio.isPlaying){ window.app.togglePlay()"))
        assertEquals(PlaybackState.STATE_PAUSED, session.state)
        // From the session, fast forward and rewind seek ±10 s, and rewind is clamped at 0; as
        // keys, the same two actions map to next and previous track.
        assertTrue(sent { session.dispatch("dispatchFastForward") }.contains("seek(window.app.audio.currentTime + 10)"))
        assertTrue(sent { session.dispatch("dispatchRewind") }.contains("seek(Math.max(0, window.app.audio.currentTime - 10))"))

        // Play/pause and the headset hook toggle without a guard, while play, pause and stop only
        // toggle from the opposite state.
        val keys = mapOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "if(window.app){ window.app.togglePlay(); }",
            KeyEvent.KEYCODE_HEADSETHOOK to "if(window.app){ window.app.togglePlay(); }",
            KeyEvent.KEYCODE_MEDIA_PLAY to "!window.app.audio.isPlaying){ window.app.togglePlay()",
            KeyEvent.KEYCODE_MEDIA_PAUSE to "&& window.app.audio.isPlaying){ window.app.togglePlay()",
            KeyEvent.KEYCODE_MEDIA_STOP to "&& window.app.audio.isPlaying){ window.app.togglePlay()",
            KeyEvent.KEYCODE_MEDIA_NEXT to "window.app.nextTrack()",
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "window.app.nextTrack()",
            KeyEvent.KEYCODE_MEDIA_PREVIOUS to "window.app.prevTrack()",
            KeyEvent.KEYCODE_MEDIA_REWIND to "window.app.prevTrack()",
        )
        for ((code, script) in keys) {
            // Each key-down must report itself handled and must send a script that contains the
            // expected fragment; the key code labels a failing assertion.
            assertTrue(code.toString(), sent { assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))) }.contains(script))
        }
        // The pause and stop keys left the session paused, and the later next and previous keys
        // did not change it.
        assertEquals(PlaybackState.STATE_PAUSED, session.state)
        sent { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)) }
        assertEquals(PlaybackState.STATE_PLAYING, session.state)
        // A key-up goes on to the default dispatch and sends nothing.
        val last = shadow.lastEvaluatedJavascript
        // With no new evaluation, `sent` returns the previous script, so equality shows the key-up
        // sent nothing.
        assertEquals(last, sent { activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT)) })
    }

    @Test
    fun backGoesThroughHistoryThenAsksForASecondPressWithinTwoSeconds() {
        val activity = start().get()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // While the page has history, back goes back one page and shows no toast.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.dispatchKeyEvent(back)
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertEquals(0, ShadowToast.shownToastCount())

        shadowOf(activity.webView).setCanGoBack(false)
        activity.dispatchKeyEvent(back)
        assertEquals("Нажмите «Назад» еще раз для выхода", ShadowToast.getTextOfLatestToast())
        // Advances 2000 ms, which is enough for the exit window to lapse, so the next press warns
        // again rather than exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        activity.dispatchKeyEvent(back)
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(activity.isFinishing)
        // A second press straight after the warning finishes the activity.
        activity.dispatchKeyEvent(back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bridgeAnswersForAPhone() {
        val activity = start().get()
        val bridge = activity.bridge
        val activityManager = shadowOf(activity.getSystemService(ActivityManager::class.java))
        assertFalse(bridge.isAndroidTV())
        assertEquals("1.0.2", bridge.getAppVersion())
        // 3 GiB (3 × 2^30 = 3,221,225,472 bytes) counts as low-end and 8 GiB does not, so the
        // threshold lies between.
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 3L shl 30 })
        assertTrue(bridge.isLowEndDevice())
        activityManager.setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
        assertFalse(bridge.isLowEndDevice())

        bridge.updatePlayState(false)
        assertEquals(PlaybackState.STATE_PAUSED, activity.session!!.state)
        bridge.showToast("Трек добавлен")
        assertEquals("Трек добавлен", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun onATelevisionTheUserAgentAndBridgeSayTv() {
        val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        // The UI mode is set before start, because the user agent is chosen while the activity is
        // set up.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = start().get()
        shadowOf(activity.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 8L shl 30 })
        assertTrue(activity.webView.settings.userAgentString.endsWith(" TrackerMusic/AndroidTV (Version 1.0.2)"))
        assertTrue(activity.bridge.isAndroidTV())
        // On a TV the bridge reports low-end even with 8 GiB of memory.
        assertTrue(activity.bridge.isLowEndDevice())
    }

    @Test
    fun lifecycleReachesTheWebViewAndTheSession() {
        val controller = start()
        val activity = controller.get()
        val session = activity.session!!
        // Turning the device keeps the activity, and with it the playing page.
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertTrue(controller.get() === activity && !shadowOf(activity.webView).wasDestroyCalled())
        controller.pause()
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled())
        // Deactivated by hand, so the assertion after resume proves that `onResume` activates the
        // session again.
        session.isActive = false
        controller.resume()
        assertTrue(shadowOf(activity.webView).wasOnResumeCalled())
        assertTrue(session.isActive)
        // The full teardown must clear the session's callback and destroy the WebView.
        controller.pause().stop().destroy()
        // Released: the session no longer holds the app's callback.
        assertNull(MediaSession::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(session))
        assertTrue(shadowOf(activity.webView).wasDestroyCalled())
    }
}
