/*
 * Checks remote JSON manifests for a newer build of the app, offers it in a custom dialog,
 * downloads the APK and hands it to the system installer. The installer is only launched after the
 * APK's package name and signing certificates match the installed app. A single-thread executor
 * runs the manifest fetches and the download off the main thread, and mainHandler posts every
 * result back to the UI thread, where dialogs and SharedPreferences are used. Control runs from
 * checkOnStartup or checkManually through fetchUpdateInfo to processUpdateInfo or
 * showUpdateDialog, then to startDownloadAndInstall and promptInstallApk. The isDialogShowing flag
 * keeps a second update dialog from opening, and the "later" choice stores a version and timestamp
 * that gate later startup checks.
 */
package com.sylavo.trackermusic

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * As an object, its executor, handler and dialog flag live for the whole process and are shared by
 * every activity that calls into it.
 */
object AppUpdater {

    private const val TAG = "AppUpdater"
    /**
     * Preference file and keys written by the Later button and read back by processUpdateInfo to
     * apply the cooldown.
     */
    private const val PREFS_NAME = "tracker_updates"
    private const val KEY_DISMISSED_VERSION = "dismissed_version_code"
    private const val KEY_DISMISSED_TIME = "dismissed_timestamp"
    /**
     * 7 days × 24 h × 60 min × 60 s × 1000 ms = 604,800,000 ms, computed in Long.
     */
    private const val ONE_WEEK_MILLIS = 7L * 24L * 60L * 60L * 1000L

    /**
     * One parsed manifest. A manifest without versionCode parses as 0, which never passes the
     * strictly-greater comparison against a positive installed code.
     */
    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val releaseNotes: String,
        val mandatory: Boolean = false
    )

    // List of update endpoints to query in fallback order
    private val UPDATE_ENDPOINTS = listOf(
        "https://tracker.updates.example/update.json",
        "https://tracker.updates.example/update.json",
        "https://updates.example/update.json",
        "https://tracker.mirror.example/update.json",
        "https://203.0.113.10/update.json",
        "https://raw.githubusercontent.com/example-dev/Android/main/TrackerMusic/update.json"
    )

    /**
     * Set in showUpdateDialog and cleared by the dialog's dismiss listener; it is read and written
     * only inside main-thread code paths.
     */
    private var isDialogShowing = false
    /**
     * One worker thread, so manifest fetches and APK downloads run one after another in submission
     * order; a manual check queued during a download waits for it to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Bound to the main looper so UI work produced on the executor thread runs on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Silently checks for updates on startup.
     * Respects the 7-day dismiss cooldown for versions that are not newer than the dismissed one.
     */
    fun checkOnStartup(activity: MainActivity) {
        // The whole endpoint walk runs on the worker; a null result, meaning every endpoint
        // failed, ends the startup check silently.
        executor.execute {
            try {
                val info = fetchUpdateInfo() ?: return@execute
                mainHandler.post {
                    // The activity can be closed while endpoints time out; showing a Dialog on a
                    // finishing or destroyed activity would fail, so the result is dropped.
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    processUpdateInfo(activity, info, isStartup = true)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in checkOnStartup: ${e.message}")
            }
        }
    }

    /**
     * Manually checks for updates.
     * Bypasses the 7-day dismiss cooldown and always displays the result (available update or latest version).
     */
    fun checkManually(activity: MainActivity, onResult: ((Boolean, String) -> Unit)? = null) {
        // Toast.makeText needs a looper thread, so this method must be called from the main
        // thread.
        android.widget.Toast.makeText(activity, "Проверка обновлений...", android.widget.Toast.LENGTH_SHORT).show()
        executor.execute {
            try {
                val currentVersionCode = getCurrentVersionCode(activity)
                val info = fetchUpdateInfo()
                mainHandler.post {
                    if (activity.isFinishing || activity.isDestroyed) return@post
                    // fetchJsonFromUrl catches its own errors, so an unreachable network gives
                    // null here and takes the up-to-date branch, not the catch below.
                    if (info != null && info.versionCode > currentVersionCode) {
                        // Show regardless of cooldown for manual checks
                        showUpdateDialog(activity, info)
                        // The callback gets true only when a newer version was found and its
                        // dialog was requested.
                        onResult?.invoke(true, "Доступно обновление v${info.versionName}")
                    } else {
                        android.widget.Toast.makeText(activity, "У вас установлена последняя версия", android.widget.Toast.LENGTH_SHORT).show()
                        onResult?.invoke(false, "Актуальная версия")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Manual update check error: ${e.message}", e)
                mainHandler.post {
                    android.widget.Toast.makeText(activity, "Не удалось проверить обновления", android.widget.Toast.LENGTH_SHORT).show()
                    onResult?.invoke(false, "Ошибка сети")
                }
            }
        }
    }

    /**
     * Parses an already obtained manifest string with the same defaults as fetchJsonFromUrl and
     * routes it through the cooldown logic. It can show a dialog, so it must run on the main
     * thread; malformed JSON is only logged.
     */
    fun processUpdateJson(activity: MainActivity, jsonString: String, isStartup: Boolean) {
        try {
            val json = JSONObject(jsonString)
            val versionCode = json.optLong("versionCode", 0L)
            val versionName = json.optString("versionName", "1.0.0")
            val apkUrl = json.optString("apkUrl", "")
            val releaseNotes = json.optString("releaseNotes", "Улучшения стабильности и новые возможности.")
            val mandatory = json.optBoolean("mandatory", false)

            val info = UpdateInfo(versionCode, versionName, apkUrl, releaseNotes, mandatory)
            processUpdateInfo(activity, info, isStartup)
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing update JSON: ${e.message}")
        }
    }

    /**
     * Decides whether a fetched manifest should open the update dialog. Startup checks apply the
     * dismissal cooldown, while other callers always show a newer version.
     */
    private fun processUpdateInfo(activity: MainActivity, info: UpdateInfo, isStartup: Boolean) {
        // An update dialog is already open, so this manifest is ignored rather than queued.
        if (isDialogShowing) return
        val currentVersionCode = getCurrentVersionCode(activity)

        Log.d(TAG, "Update comparison: current=$currentVersionCode, remote=${info.versionCode} (v${info.versionName})")

        // Only a strictly higher code counts; an equal or older remote version does nothing.
        if (info.versionCode > currentVersionCode) {
            val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // With no dismissal stored, both reads default to 0, so any positive remote code
            // counts as newer and the week counts as passed.
            val lastDismissedCode = prefs.getLong(KEY_DISMISSED_VERSION, 0L)
            val lastDismissedTime = prefs.getLong(KEY_DISMISSED_TIME, 0L)
            val now = System.currentTimeMillis()

            // Example: v12 was dismissed at time T. On a startup at T+3 days, remote v12 is
            // neither newer nor past the week, so it is suppressed. Remote v13 shows at once, and
            // v12 shows again from T+7 days.
            val isNewerThanDismissed = info.versionCode > lastDismissedCode
            val isWeekPassed = (now - lastDismissedTime) >= ONE_WEEK_MILLIS

            Log.d(TAG, "Dismissed: code=${lastDismissedCode}, time=${lastDismissedTime}, " +
                    "isNewerThanDismissed=${isNewerThanDismissed}, isWeekPassed=${isWeekPassed}")

            // Show if:
            // - it's not a startup check
            // - OR if it's a newer update than what was dismissed
            // - OR if 7 days have passed since the last dismissal
            // - OR it is mandatory
            val showPopup = !isStartup || isNewerThanDismissed || isWeekPassed || info.mandatory
            if (showPopup) {
                showUpdateDialog(activity, info)
            } else {
                Log.d(TAG, "Update prompt suppressed by 7-day cooldown (code $lastDismissedCode)")
            }
        }
    }

    /**
     * On API 28 and above this reads longVersionCode, which also carries the major version bits;
     * older versions widen the int versionCode.
     */
    private fun getCurrentVersionCode(context: Context): Long {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
        } catch (e: Exception) {
            // Falling back to 1 means any remote code of 2 or more is treated as an update.
            1L
        }
    }

    /**
     * Tries endpoints in list order and returns the first manifest that parses. Each unreachable
     * endpoint can cost up to the connect plus read timeouts before the next one is tried.
     */
    private fun fetchUpdateInfo(): UpdateInfo? {
        // The system property trackermusic.update.endpoints (comma-separated URLs) replaces the list.
        val endpoints = System.getProperty("trackermusic.update.endpoints")?.split(",") ?: UPDATE_ENDPOINTS
        for (urlStr in endpoints) {
            val info = fetchJsonFromUrl(urlStr)
            if (info != null) {
                Log.d(TAG, "Successfully fetched update info from $urlStr")
                return info
            }
        }
        return null
    }

    /**
     * Returns null for a non-200 status or any exception, including malformed JSON, so the caller
     * simply moves on to the next endpoint.
     */
    private fun fetchJsonFromUrl(urlStr: String): UpdateInfo? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlStr)
            connection = url.openConnection() as HttpURLConnection
            // 8 s to connect and 8 s per read; together these bound the delay spent on one
            // endpoint.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Host", "tracker.mirror.example")
            connection.setRequestProperty("User-Agent", "TrackerMusic-Android/1.0.2")
            connection.setRequestProperty("Accept", "application/json")
            // Disables response caching so a stale manifest is not served from a cache.
            connection.useCaches = false

            val responseCode = connection.responseCode
            // Only exactly 200 is accepted; other 2xx codes are treated as a failed endpoint.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Endpoint $urlStr returned HTTP $responseCode")
                return null
            }

            // The whole body is read into memory as one string; use closes the reader even if
            // reading throws.
            val response = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(response)
            UpdateInfo(
                versionCode = json.optLong("versionCode", 0L),
                versionName = json.optString("versionName", "1.0.0"),
                apkUrl = json.optString("apkUrl", ""),
                releaseNotes = json.optString("releaseNotes", "Улучшения стабильности и новые возможности."),
                mandatory = json.optBoolean("mandatory", false)
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed connecting to $urlStr: ${e.message}")
            null
        } finally {
            // Runs on every path, including the early return for a bad status.
            connection?.disconnect()
        }
    }

    /**
     * Builds the update prompt in code, with no layout resource. Later records a dismissal for the
     * cooldown, and Update hands off to the download.
     */
    private fun showUpdateDialog(activity: MainActivity, info: UpdateInfo) {
        if (isDialogShowing) return
        // Set before the dialog is built so a second call made before dismissal returns at the
        // check above.
        isDialogShowing = true

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Fires on every way the dialog closes (Later, Update or back press) so a later check can
        // show a dialog again.
        dialog.setOnDismissListener { isDialogShowing = false }

        // Converts dp to pixels and truncates. For example, at density 2.0, dp(24) = 48 px and
        // dp(14) = 28 px.
        fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

        // UI Container with slick cyber-themed glow panel
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0d1222")) // cyber-dark panel
                setStroke(dp(2), Color.parseColor("#00f3ff")) // neon cyan border
                cornerRadius = dp(14).toFloat()
            }
            setPadding(dp(24), dp(20), dp(24), dp(20))
            layoutParams = ViewGroup.LayoutParams(dp(400), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Header
        val header = TextView(activity).apply {
            text = "⚡ Доступно обновление v${info.versionName}"
            setTextColor(Color.parseColor("#00f3ff"))
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(12))
        }
        root.addView(header)

        // Release Notes Scroll
        val scrollView = ScrollView(activity).apply {
            // Fixed 130 dp height, so long release notes scroll inside the dialog instead of
            // growing it.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(130)
            )
        }
        val notes = TextView(activity).apply {
            text = info.releaseNotes
            setTextColor(Color.parseColor("#cfd9e8"))
            textSize = 14f
            setLineSpacing(dp(4).toFloat(), 1f)
        }
        scrollView.addView(notes)
        root.addView(scrollView)

        // Secondary / Primary action rows
        val btnRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Right-aligns the buttons, so Later sits to the left of Update.
            gravity = Gravity.END
            setPadding(0, dp(16), 0, 0)
        }

        val btnLater = Button(activity).apply {
            text = "Позже"
            setTextColor(Color.parseColor("#8892b0"))
            setBackgroundColor(Color.TRANSPARENT)
            isFocusable = true
            setPadding(dp(16), dp(10), dp(16), dp(10))
            // A mandatory update cannot be put off.
            if (info.mandatory) visibility = android.view.View.GONE
            setOnClickListener {
                // Stores the dismissed versionCode and time that processUpdateInfo compares on the
                // next startup check.
                val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.edit()
                    .putLong(KEY_DISMISSED_VERSION, info.versionCode)
                    .putLong(KEY_DISMISSED_TIME, System.currentTimeMillis())
                    .apply()
                // Dismissing also triggers the listener above, which clears isDialogShowing.
                dialog.dismiss()
                android.widget.Toast.makeText(activity, "Напомним через неделю", android.widget.Toast.LENGTH_SHORT).show()
            }
        }
        btnRow.addView(btnLater)

        val btnUpdate = Button(activity).apply {
            text = "Обновить"
            setTextColor(Color.parseColor("#060810"))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#00f3ff"))
                cornerRadius = dp(8).toFloat()
            }
            this.typeface = Typeface.DEFAULT_BOLD
            isFocusable = true
            setPadding(dp(20), dp(10), dp(20), dp(10))
            setOnClickListener {
                // Closing first clears isDialogShowing before the separate progress dialog
                // appears.
                dialog.dismiss()
                startDownloadAndInstall(activity, info)
            }
        }
        btnRow.addView(btnUpdate)

        root.addView(btnRow)

        dialog.setContentView(root)
        // With Later hidden and cancelling disabled, a mandatory update leaves Update as the only
        // way out of the dialog.
        dialog.setCancelable(!info.mandatory) // Can cancel unless mandatory is set
        dialog.show()

        // Bring focus to update button for keyboard/DPAD
        btnUpdate.requestFocus()
    }

    /**
     * Shows a non-cancelable progress dialog, streams the APK into the cache on the shared
     * executor, and on success passes the file to promptInstallApk. Each exit path posts a
     * dismissal of the progress dialog.
     */
    private fun startDownloadAndInstall(activity: MainActivity, info: UpdateInfo) {
        fun dp(v: Int) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), activity.resources.displayMetrics).toInt()

        val progressDialog = Dialog(activity)
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        progressDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Back press cannot close it; only the success or failure posts below dismiss it.
        progressDialog.setCancelable(false)

        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#0d1222"))
                setStroke(dp(2), Color.parseColor("#ff007f"))
                cornerRadius = dp(14).toFloat()
            }
            setPadding(dp(24), dp(20), dp(24), dp(20))
            gravity = Gravity.CENTER_HORIZONTAL
            layoutParams = ViewGroup.LayoutParams(dp(340), ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        val title = TextView(activity).apply {
            text = "🚀 Загрузка обновления v${info.versionName}"
            setTextColor(Color.parseColor("#00f3ff"))
            textSize = 16f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, dp(16))
        }
        root.addView(title)

        // The horizontal style gives a determinate bar; progress runs from 0 to max 100.
        val progressBar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(12))
            isIndeterminate = false
            max = 100
            progress = 0
        }
        root.addView(progressBar)

        val subText = TextView(activity).apply {
            text = "Подключение..."
            setTextColor(Color.parseColor("#cfd9e8"))
            textSize = 13f
            setPadding(0, dp(12), 0, 0)
        }
        root.addView(subText)

        progressDialog.setContentView(root)
        progressDialog.show()

        // Perform APK download
        executor.execute {
            var conn: HttpURLConnection? = null
            try {
                val url = URL(info.apkUrl)
                conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                // Lets the download follow redirects, which HttpURLConnection allows only within
                // the same protocol.
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("User-Agent", "TrackerMusic-Android/1.0.2")

                val code = conn.responseCode
                // Any 2xx status is accepted here, unlike the manifest fetch, which needs exactly
                // 200.
                if (code !in 200..299) {
                    throw Exception("HTTP $code from server")
                }

                // contentLength is -1 when the server sends no length; progress updates are then
                // skipped and the bar stays at 0.
                val totalBytes = conn.contentLength.toLong()
                val apkCacheDir = File(activity.cacheDir, "updates")
                // mkdirs is harmless when the directory already exists.
                apkCacheDir.mkdirs()
                // Named by versionName, so downloading the same version again truncates and
                // overwrites the earlier file.
                val targetFile = File(apkCacheDir, "TrackerMusic-v${info.versionName}.apk")

                conn.inputStream.use { input ->
                    FileOutputStream(targetFile).use { output ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        var downloadedBytes = 0L

                        // read returns -1 at end of stream; otherwise bytesRead holds the count
                        // that was just filled.
                        while (input.read(buffer).also { bytesRead = it } != -1) {
                            output.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead

                            if (totalBytes > 0) {
                                // Done in Long before dividing, so large files cannot overflow.
                                // Example: 3,500,000 of 10,000,000 bytes gives 35.
                                val progress = (downloadedBytes * 100 / totalBytes).toInt()
                                val sizeMB = downloadedBytes.toDouble() / (1024 * 1024)
                                val totalMB = totalBytes.toDouble() / (1024 * 1024)
                                // Posted once per buffer read, so a large download queues many
                                // small UI updates on the main thread.
                                mainHandler.post {
                                    progressBar.progress = progress
                                    subText.text = "Загружено: ${"%.1f".format(sizeMB)} / ${"%.1f".format(totalMB)} МБ (${progress}%)"
                                }
                            }
                        }
                    }
                }

                // Posted only after both use blocks have closed the streams, so the file is
                // complete before installation.
                mainHandler.post {
                    progressDialog.dismiss()
                    promptInstallApk(activity, targetFile)
                }

            } catch (e: Exception) {
                Log.e(TAG, "Download APK failed: ${e.message}", e)
                mainHandler.post {
                    progressDialog.dismiss()
                    // The exception message is shown to the user as is.
                    android.widget.Toast.makeText(activity, "Ошибка скачивания: ${e.message}", android.widget.Toast.LENGTH_LONG).show()
                }
            } finally {
                // Releases the connection whether the download succeeded or failed.
                conn?.disconnect()
            }
        }
    }

    /**
     * Runs on the main thread. It checks the file size, then the signature, then the install
     * permission, and launches the installer only if all three pass.
     */
    private fun promptInstallApk(activity: MainActivity, apkFile: File) {
        try {
            // A missing or too small file indicates a corrupt download
            if (!apkFile.exists() || apkFile.length() < 10000L) {
                android.widget.Toast.makeText(activity, "Файл обновления поврежден", android.widget.Toast.LENGTH_SHORT).show()
                return
            }

            // The downloaded package must be this app, signed with the same certificate as the installed build
            if (!isSignedLikeInstalledApp(activity, apkFile)) {
                Log.e(TAG, "Downloaded package does not match installed app signature")
                // A file with a mismatched signature is removed from the cache so it is not kept
                // around.
                apkFile.delete()
                android.widget.Toast.makeText(activity, "Подпись файла обновления не совпадает с приложением", android.widget.Toast.LENGTH_LONG).show()
                return
            }

            // Installing packages requires the per-app permission to install unknown apps
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val canInstall = activity.packageManager.canRequestPackageInstalls()
                if (!canInstall) {
                    android.widget.Toast.makeText(activity, "Разрешите установку обновлений для Tracker Music", android.widget.Toast.LENGTH_LONG).show()
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                        data = Uri.parse("package:" + activity.packageName)
                    }
                    // Returns after opening settings; nothing here resumes the install, so the
                    // user has to start the update again once they have granted the permission.
                    activity.startActivity(intent)
                    return
                }
            }

            val authority = activity.packageName + ".fileprovider"
            // getUriForFile throws if no provider with this authority covers the cache path; that
            // exception falls into the catch below.
            val apkUri = FileProvider.getUriForFile(activity, authority, apkFile)

            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which it could not open otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // Needed for the installer to start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            activity.startActivity(installIntent)
        } catch (e: Exception) {
            Log.e(TAG, "Error launching package installer: ${e.message}", e)
            android.widget.Toast.makeText(activity, "Не удалось запустить установщик: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * GET_SIGNATURES and the signatures field are deprecated, hence the suppression. Any failure
     * to read either package returns false, so installation does not proceed.
     */
    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(context: Context, apkFile: File): Boolean {
        return try {
            val pm = context.packageManager
            // A null result means the archive could not be parsed as a package.
            val archive = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
            if (archive.packageName != context.packageName) return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val archiveSigs = archive.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            val installedSigs = installed.signatures?.map { it.toCharsString() }?.toSet().orEmpty()
            // Requires a non-empty, exactly equal set of certificates. Example: installed {A}
            // against archive {A, B} fails, and so does {} against {}.
            archiveSigs.isNotEmpty() && archiveSigs == installedSigs
        } catch (e: Exception) {
            Log.e(TAG, "Unable to read package signature: ${e.message}")
            false
        }
    }
}
