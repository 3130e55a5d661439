/*
 * Tests the app's update flow end to end against a loopback HTTP server that serves update JSON
 * and APK bytes from mutable fields, so each test sets the offer before the app asks for it. The
 * endpoint list reaches the app through a system property: `@Before` starts the server and then
 * points the property at it, and `@After` puts the property back. Tests drive MainActivity through
 * the startup check, the `TrackerNative` bridge or the dialog buttons. They then read the result
 * from dialogs, toasts, the `tracker_updates` preferences, the cached APK file and the intents the
 * activity starts.
 */
package com.sylavo.trackermusic

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val endpointsKey = "trackermusic.update.endpoints"
    private val defaultEndpoints = System.getProperty(endpointsKey)
    /**
     * Port 0 lets the OS pick a free port, and backlog 0 asks for the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * A getter, so every URL is built from the port the server actually bound.
     */
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * Both fields are read by the handlers at request time, so a test may change them after the
     * server has started.
     */
    private var updateJson = ""
    private var apk = ByteArray(0)
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    /**
     * `body()` runs again on every request, and the declared length is the exact byte count, so
     * the client sees a fixed-length 200 response.
     */
    private fun serve(path: String, body: () -> ByteArray) = server.createContext(path) { exchange ->
        val bytes = body()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Before
    fun startServer() {
        serve("/update.json") { updateJson.toByteArray() }
        serve("/app.apk") { apk }
        // Length -1 sends headers with no body, giving the client a bare 404.
        server.createContext("/missing.apk") { it.sendResponseHeaders(404, -1); it.close() }
        server.start()
        // Every endpoint request from the app now reaches this server's `/update.json`.
        System.setProperty(endpointsKey, "$base/update.json")
    }

    @After
    fun stopServer() {
        // Dismisses dialogs left open and drains the main looper, so no pending UI work carries
        // into the next test.
        ShadowDialog.getShownDialogs().forEach { it.dismiss() }
        shadowOf(Looper.getMainLooper()).idle()
        server.stop(0)
        System.setProperty(endpointsKey, defaultEndpoints)
    }

    /**
     * `apkUrl` points back at this server, and `9.9.9` ends up in the dialog title and the cached
     * file name.
     */
    private fun offer(versionCode: Long, mandatory: Boolean = false, apkPath: String = "/app.apk") =
        """{"versionCode": $versionCode, "versionName": "9.9.9", "apkUrl": "$base$apkPath", "releaseNotes": "Новый движок", "mandatory": $mandatory}"""

    /**
     * The installed version code; tests offer it, one more or one less to choose whether the offer
     * is newer.
     */
    private fun MainActivity.installed() = packageManager.getPackageInfo(packageName, 0).longVersionCode

    private fun MainActivity.prefs() = getSharedPreferences("tracker_updates", Context.MODE_PRIVATE)

    /**
     * Clicks the first TextView whose text equals `label`; `first` throws if the dialog has no
     * such text.
     */
    private fun Dialog.click(label: String) = window!!.decorView.texts().first { it.text == label }.performClick()

    /** Offers the update as the page's script would and says whether the dialog showed; closes it again. */
    private fun MainActivity.offered(json: String): Dialog? {
        bridge.onUpdateJson(json)
        // Read with no looper idle in between, so the helper expects the dialog to be up as soon
        // as `onUpdateJson` returns.
        val shown = openDialog()
        shown?.dismiss()
        // Lets the dismissal settle before the caller offers again.
        shadowOf(Looper.getMainLooper()).idle()
        return shown
    }

    @Test
    fun startupCheckShowsANewerVersionFromTheFirstEndpointThatAnswers() {
        // Binds an ephemeral port and closes it at once, leaving a port with nothing listening;
        // the first endpoint is refused and the updater must fall through to the second.
        val refused = ServerSocket(0, 1, server.address.address).use { it.localPort }
        System.setProperty(endpointsKey, "http://127.0.0.1:$refused/update.json,$base/update.json")
        val activity = start().get()
        // The JSON is set only after the activity is up, and the looper is then advanced 3 s, so
        // the test relies on the startup fetch running after a delay rather than during setup.
        updateJson = offer(activity.installed() + 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The fetch answers on another thread, so the test polls with real time between looper
        // runs.
        awaitMain { openDialog() != null }
        assertEquals(listOf("⚡ Доступно обновление v9.9.9", "Новый движок", "Позже", "Обновить"), openDialog()!!.texts())
    }

    @Test
    fun startupRulesHideTheInstalledVersionAndOnesDismissedThisWeek() {
        val activity = start().get()
        val next = activity.installed() + 1
        // Offer equal to the installed version: no dialog.
        assertNull(activity.offered(offer(next - 1)))
        assertTrue(shadowOf(activity.offered(offer(next))!!).isCancelable)

        // Marks `next` as dismissed one day ago, inside the cooldown.
        activity.prefs().edit().putLong("dismissed_version_code", next)
            .putLong("dismissed_timestamp", System.currentTimeMillis() - day).commit()
        assertNull(activity.offered(offer(next)))
        // A mandatory offer ignores the cooldown and cannot be cancelled.
        assertFalse(shadowOf(activity.offered(offer(next, mandatory = true))!!).isCancelable)
        // A higher version than the dismissed one is not covered by the cooldown.
        assertNotNull(activity.offered(offer(next + 1)))

        // Seven days plus 1 ms ago: the cooldown has run out, so the same version shows again.
        activity.prefs().edit().putLong("dismissed_timestamp", System.currentTimeMillis() - 7 * day - 1).commit()
        assertNotNull(activity.offered(offer(next)))
    }

    @Test
    fun updateJsonFromThePageShowsTheDialogAndMalformedJsonIsIgnored() {
        val activity = start().get()
        // Truncated JSON must be dropped without a dialog and without throwing.
        activity.bridge.onUpdateJson("{\"versionCode\": ")
        assertNull(openDialog())
        activity.bridge.onUpdateJson(offer(activity.installed() + 1))
        assertEquals("⚡ Доступно обновление v9.9.9", openDialog()!!.texts().first())
    }

    @Test
    fun manualCheckShowsANewerVersionInsideTheCooldownElseSaysUpToDate() {
        val activity = start().get()
        val next = activity.installed() + 1
        // Dismissed just now, yet the manual check below still shows the dialog, so the cooldown
        // only gates the startup and page offers.
        activity.prefs().edit().putLong("dismissed_version_code", next)
            .putLong("dismissed_timestamp", System.currentTimeMillis()).commit()
        updateJson = offer(next)
        activity.bridge.checkForUpdates()
        // The toast is up as soon as `checkForUpdates` returns, before the fetch answers.
        assertEquals("Проверка обновлений...", ShadowToast.getTextOfLatestToast())
        awaitMain { openDialog() != null }
        openDialog()!!.dismiss()

        updateJson = offer(next - 1)
        activity.bridge.checkForUpdates()
        awaitMain { ShadowToast.getTextOfLatestToast() == "У вас установлена последняя версия" }
        assertNull(openDialog())
    }

    @Test
    fun laterStoresTheDismissedVersionAndStartsTheCooldown() {
        val activity = start().get()
        val next = activity.installed() + 1
        activity.bridge.onUpdateJson(offer(next))
        // Taken before the click, so the stored timestamp must fall between this value and the
        // time after the click.
        val before = System.currentTimeMillis()
        openDialog()!!.click("Позже")
        assertNull(openDialog())
        assertEquals("Напомним через неделю", ShadowToast.getTextOfLatestToast())
        assertEquals(next, activity.prefs().getLong("dismissed_version_code", 0))
        assertTrue(activity.prefs().getLong("dismissed_timestamp", 0) in before..System.currentTimeMillis())
        // The dismissed version is now held back.
        assertNull(activity.offered(offer(next)))
    }

    /** Offers an update through the page's script, presses "Обновить" and waits for the download's end. */
    private fun MainActivity.update(bytes: ByteArray, apkPath: String = "/app.apk"): Dialog {
        apk = bytes
        bridge.onUpdateJson(offer(installed() + 1, apkPath = apkPath))
        openDialog()!!.click("Обновить")
        // The dialog shown after the click is the download progress dialog; waiting for it to
        // close covers both success and failure.
        val progress = ShadowDialog.getLatestDialog()
        awaitMain { !progress.isShowing }
        return progress
    }

    private val signed = arrayOf(Signature("a1b2c3"))

    private fun MainActivity.apkFile() = File(cacheDir, "updates/TrackerMusic-v9.9.9.apk")

    /** The installed app is signed with [signed]; the downloaded APK reads as [name], signed with [signatures]. */
    private fun MainActivity.archive(name: String = packageName, signatures: Array<Signature> = signed) {
        // Gives the installed app the `signed` signatures in the shadow package manager.
        shadowOf(packageManager).getInternalMutablePackageInfo(packageName).signatures = signed
        // Makes any parse of the cached APK path report this name and these signatures, with no
        // real archive needed.
        shadowOf(packageManager).setPackageArchiveInfo(apkFile().absolutePath,
            PackageInfo().apply { packageName = name; this.signatures = signatures })
    }

    @Test
    fun updateDownloadsTheApkIntoTheCacheAndAnHttpErrorToasts() {
        val activity = start().get()
        activity.archive()
        // A non-constant byte pattern, so a truncated or reordered copy fails `assertArrayEquals`.
        val bytes = ByteArray(20000) { it.toByte() }
        val progress = activity.update(bytes)
        assertEquals("🚀 Загрузка обновления v9.9.9", progress.texts().first())
        assertArrayEquals(bytes, activity.apkFile().readBytes())

        // The 404 ends the download with a toast carrying the status code.
        activity.update(bytes, apkPath = "/missing.apk")
        assertEquals("Ошибка скачивания: HTTP 404 from server", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun installChecksSizeSignatureAndPermissionBeforeHandingTheApkOn() {
        val activity = start().get()
        val packageManager = shadowOf(activity.packageManager)
        val file = activity.apkFile()
        val bytes = ByteArray(20000)

        // 9,999 bytes are rejected as corrupt while 20,000 pass, so the size floor lies between
        // those two values.
        activity.update(ByteArray(9999))
        assertEquals("Файл обновления поврежден", ShadowToast.getTextOfLatestToast())

        // A wrong package name deletes the downloaded file and reports a signature mismatch.
        activity.archive(name = "com.example.other")
        activity.update(bytes)
        assertFalse(file.exists())
        assertEquals("Подпись файла обновления не совпадает с приложением", ShadowToast.getTextOfLatestToast())
        activity.archive(signatures = arrayOf(Signature("d4e5f6")))
        // Clears earlier toasts, so the next assertion cannot pass on the toast from the previous
        // case.
        ShadowToast.reset()
        activity.update(bytes)
        assertFalse(file.exists())
        assertEquals("Подпись файла обновления не совпадает с приложением", ShadowToast.getTextOfLatestToast())

        activity.archive()
        // Without install permission, the app opens this package's unknown-sources settings page
        // instead of installing.
        packageManager.setCanRequestPackageInstalls(false)
        activity.update(bytes)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals(Uri.parse("package:com.sylavo.trackermusic"), settings.data)

        packageManager.setCanRequestPackageInstalls(true)
        activity.update(bytes)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("content://com.sylavo.trackermusic.fileprovider/updates/TrackerMusic-v9.9.9.apk"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
