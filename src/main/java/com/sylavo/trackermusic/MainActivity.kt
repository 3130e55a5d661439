/*
 * Hosts a web music player in a full-screen WebView and links it to native Android features.
 * onCreate builds the view tree in order (WebView first, then the loading and offline overlays on
 * top, then the media session) and loads targetUrl; the page-load callbacks then choose which of
 * the three layers is visible. Hardware media keys and MediaSession callbacks become JavaScript
 * calls on the page's window.app object. The page calls back through the TrackerNative bridge to
 * report play state, query device traits and pass update data to AppUpdater. Deep links can
 * replace targetUrl both before and after the WebView exists.
 */
package com.sylavo.trackermusic

import android.app.UiModeManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class MainActivity : AppCompatActivity() {
    /**
     * Created in setupWebView. handleIncomingIntent checks isInitialized because a launch intent
     * arrives before the WebView exists, while executeJs, key handling and the lifecycle methods
     * assume onCreate has already run.
     */
    private lateinit var webView: WebView
    private lateinit var rootLayout: FrameLayout
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var errorOverlay: FrameLayout
    /**
     * Default start page. handleIncomingIntent overwrites it with an accepted deep link, and every
     * retry reloads whatever value it holds at that moment.
     */
    private var targetUrl = "https://player.site-a.example/"
    /**
     * Main-thread handler shared by the 3000 ms update check and the 2000 ms back-press reset.
     */
    private val exitHandler = Handler(Looper.getMainLooper())
    /**
     * True for 2000 ms after a back press when there is no history left; a second press within
     * that window finishes the activity.
     */
    private var backPressedOnce = false
    /**
     * Set by onReceivedError for a main-frame failure and cleared by the next onPageFinished, so
     * the finish of the WebView's own error page does not hide the offline screen.
     */
    private var mainFrameFailed = false

    /**
     * Null until setupMediaSession succeeds, and null again after onDestroy. Every use goes
     * through ?., so a failed setup only disables the system media controls.
     */
    private var mediaSession: android.media.session.MediaSession? = null

    // Обработка диплинков и переназначение пути запуска
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent() in step with the latest deep link instead
        // of the launch intent.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Computed once in onCreate before setupWebView, which reads it for the user agent.
     * WebAppInterface also reads it for the page.
     */
    var isTV = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Захватываем диплинк сразу, если он вызвал запуск приложения первый раз
        handleIncomingIntent(intent)

        // Включаем иммерсивный (полноэкранный) режим без отступов для всех устройств
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Besides hiding the system bars, this sets short-edge cutout mode on API 28 and later, so
        // content can extend into the cutout area.
        setupImmersiveFullscreen()

        // Определяем, запущено ли приложение на Android TV
        val uiModeManager = getSystemService(UI_MODE_SERVICE) as UiModeManager
        // Any one of the three checks is enough: the current UI mode or either TV feature flag. A
        // TV box that reports a normal mode type still counts as TV.
        isTV = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
               packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
               packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

        // Инициализируем корневой контейнер
        rootLayout = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#060810")) // Глубокий фон по умолчанию
        }

        // Настройка WebView
        setupWebView()

        // Инициализация оверлеев (загрузка и обработка ошибок)
        setupOverlays()

        // Настройка MediaSession для управления воспроизведением
        setupMediaSession()

        // The view tree is complete here: the WebView at the bottom, then loadingOverlay, then
        // errorOverlay on top. FrameLayout draws its children in the order they were added.
        setContentView(rootLayout)

        // Запускаем загрузку страницы
        loadTrackerMusic()

        // Проверяем наличие обновлений через 3 секунды после запуска
        exitHandler.postDelayed({
            // Runs on the main thread 3000 ms after onCreate, whether or not the page has finished
            // loading.
            AppUpdater.checkOnStartup(this)
        }, 3000)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        val data: Uri? = intent?.data
        // Only http or https links for the three player hosts are accepted. Any other scheme or
        // host, or an intent with no data, leaves targetUrl unchanged.
        if (data != null && (data.scheme == "https" || data.scheme == "http") && 
            (data.host == "player.site-a.example" || data.host == "site-a.example" || data.host == "player.site-b.example")) {
            targetUrl = data.buildUpon().scheme("https").build().toString()
            Log.d("TrackerMusic", "Deep link intercepted: $targetUrl")
            // During onCreate the WebView does not exist yet, so the URL is only stored and
            // loadTrackerMusic picks it up later. When called from onNewIntent, it loads at once.
            if (::webView.isInitialized) {
                webView.loadUrl(targetUrl)
            }
        }
    }

    private fun setupImmersiveFullscreen() {
        // Включаем отрисовку под системными панелями
        WindowCompat.setDecorFitsSystemWindows(window, false)
        
        val insetsController = WindowInsetsControllerCompat(window, window.decorView)
        // Bars hidden here reappear briefly on an edge swipe and then hide again, because of the
        // behavior set on the next line.
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

        // Поддержка режима выреза
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    private fun setupWebView() {
        webView = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#060810"))
            // Stays GONE until onPageFinished runs with no pending main-frame failure, so the user
            // first sees the loading overlay.
            visibility = View.GONE // Сначала скрыт, показываем после загрузки
        }

        webView.settings.apply {
            javaScriptEnabled = true // Обязательно для работы плеера музыки
            domStorageEnabled = true // Локальное хранилище
            databaseEnabled = true
            allowFileAccess = true // Разрешаем доступ к файлам
            allowContentAccess = true
            // Lets the MediaSession callbacks and key handlers start audio through togglePlay
            // without the user tapping the page.
            mediaPlaybackRequiresUserGesture = false // Разрешаем автоматическое воспроизведение
            cacheMode = WebSettings.LOAD_DEFAULT // Используем сетевой кеш
            
            // Ускоряем рендеринг на аппаратном уровне
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            
            // Добавляем User-Agent, чтобы вы могли определять в вашем JS, что это мобильное приложение
            userAgentString = userAgentString + " TrackerMusic/${if (isTV) "AndroidTV" else "Android"} (Version 1.0.2)"
        }

        // Добавляем JavaScript Interface для регистрации нативных возможностей
        webView.addJavascriptInterface(WebAppInterface(this), "TrackerNative")

        webView.webChromeClient = object : WebChromeClient() {}
        webView.webViewClient = object : WebViewClient() {
            // Only https pages of the player's own hosts load here, so no other origin reaches
            // TrackerNative. Other links open outside the app.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A null URL returns false, so the WebView handles it itself.
                val uri = Uri.parse(url ?: return false)
                if (uri.scheme == "https" && uri.host in listOf("player.site-a.example", "site-a.example", "player.site-b.example")) return false
                try {
                    // Opens the link in whatever external app handles ACTION_VIEW. If no app can,
                    // the exception is logged and the navigation is still cancelled by returning
                    // true.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: Exception) {
                    Log.w("TrackerMusic", "No app opens $url: ${e.message}")
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // A failed main frame still finishes, on the WebView's own error page. The offline
                // screen stays.
                if (mainFrameFailed) {
                    // Reset here so that the next successful load shows content again.
                    mainFrameFailed = false
                    return
                }
                // Показываем контент когда готово
                loadingOverlay.visibility = View.GONE
                errorOverlay.visibility = View.GONE
                // This runs after every finished page load within the allowed hosts. Once content
                // shows, the injected script fetches update.json from the page's own origin, with
                // a timestamp so caches are bypassed, and passes the result to
                // TrackerNative.onUpdateJson. Fetch and parse errors are dropped silently.
                webView.visibility = View.VISIBLE

                // Внедряем скрипт запроса freshness-файла для логики авто-предложения обновления APK
                view?.evaluateJavascript("""
                    (function() {
                        fetch('/update.json?t=' + Date.now())
                            .then(function(r) { return r.json(); })
                            .then(function(data) {
                                if (window.TrackerNative && window.TrackerNative.onUpdateJson) {
                                    window.TrackerNative.onUpdateJson(JSON.stringify(data));
                                }
                            })
                            .catch(function(e) {});
                    })();
                """.trimIndent(), null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failures of subresources such as images or scripts are ignored; only a failed
                // main document switches to the offline screen.
                if (request?.isForMainFrame == true) {
                    // Read by onPageFinished, which the WebView still calls for the failed load.
                    mainFrameFailed = true
                    loadingOverlay.visibility = View.GONE
                    webView.visibility = View.GONE
                    errorOverlay.visibility = View.VISIBLE
                }
            }
        }

        // Added first so that the overlays added in setupOverlays cover it.
        rootLayout.addView(webView)
    }

    private fun setupOverlays() {
        // Оверлей загрузки
        loadingOverlay = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#060810"))
            
            // Centered column that holds the title, the subtitle and the spinner, in that order.
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }
            
            val title = TextView(context).apply {
                text = "TRACKER MUSIC PRO"
                textSize = 24f
                setTextColor(Color.parseColor("#00f3ff")) // Cyan neon
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 20)
            }
            
            val subtitle = TextView(context).apply {
                text = "INITIALIZING LIBOPENMPT CORE & AUDIO MATRIX..."
                textSize = 12f
                setTextColor(Color.parseColor("#ff007f")) // Pink neon
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 30)
            }
            
            // Indeterminate spinner, tinted to match the title.
            val progressBar = ProgressBar(context).apply {
                indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#00f3ff"))
            }
            
            container.addView(title)
            container.addView(subtitle)
            container.addView(progressBar)
            addView(container)
        }

        // Оверлей ошибки без сети
        errorOverlay = FrameLayout(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor("#060810"))
            // Hidden until a main-frame error occurs; loadTrackerMusic and onPageFinished both
            // hide it again.
            visibility = View.GONE
            
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            }
            
            val errorTitle = TextView(context).apply {
                text = "CONNECTION OFFLINE"
                textSize = 22f
                setTextColor(Color.parseColor("#ff007f"))
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 15)
            }
            
            val errorMsg = TextView(context).apply {
                text = "Не удалось подключиться к серверу музыки.\nПроверьте подключение к Wi-Fi или интернету."
                textSize = 14f
                setTextColor(Color.WHITE)
                gravity = Gravity.CENTER
                setPadding(0, 0, 0, 30)
            }
            
            // A TextView serves as the button. It is focusable so that TV remote D-pad navigation
            // can reach and press it.
            val retryButton = TextView(context).apply {
                text = "ПОВТОРИТЬ ПОДКЛЮЧЕНИЕ"
                textSize = 16f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.parseColor("#00f3ff"))
                setPadding(30, 15, 30, 15)
                isFocusable = true
                // A retry reloads targetUrl, which a deep link may have changed since the first
                // load.
                setOnClickListener { loadTrackerMusic() }
            }
            
            container.addView(errorTitle)
            container.addView(errorMsg)
            container.addView(retryButton)
            addView(container)
        }

        // Order matters here: errorOverlay is added last, so it draws above loadingOverlay if both
        // are visible.
        rootLayout.addView(loadingOverlay)
        rootLayout.addView(errorOverlay)
    }

    /**
     * This only shows the loading overlay. After an error the WebView stays GONE until a page
     * finishes without a main-frame error.
     */
    private fun loadTrackerMusic() {
        loadingOverlay.visibility = View.VISIBLE
        errorOverlay.visibility = View.GONE
        // loadUrl returns at once. The outcome arrives later through onPageFinished or
        // onReceivedError.
        webView.loadUrl(targetUrl)
    }

    private fun setupMediaSession() {
        try {
            // Uses the framework MediaSession. If creating it throws, mediaSession stays null and
            // the app runs without system media controls.
            val session = android.media.session.MediaSession(this, "TrackerMusicSession")
            session.setCallback(object : android.media.session.MediaSession.Callback() {
                override fun onPlay() {
                    // Guarded on isPlaying because togglePlay flips the state, so calling it while
                    // already playing would pause. The native state is reported as playing even if
                    // the page object is missing.
                    executeJs("if(window.app && window.app.audio && !window.app.audio.isPlaying){ window.app.togglePlay(); }")
                    updatePlaybackState(true)
                }
                override fun onPause() {
                    executeJs("if(window.app && window.app.audio && window.app.audio.isPlaying){ window.app.togglePlay(); }")
                    updatePlaybackState(false)
                }
                override fun onSkipToNext() {
                    executeJs("if(window.app){ window.app.nextTrack(); }")
                }
                override fun onSkipToPrevious() {
                    executeJs("if(window.app){ window.app.prevTrack(); }")
                }
                override fun onStop() {
                    // Stop is handled as a pause; the script makes no separate stop call.
                    executeJs("if(window.app && window.app.audio && window.app.audio.isPlaying){ window.app.togglePlay(); }")
                    updatePlaybackState(false)
                }
                override fun onFastForward() {
                    // These callbacks change page state only through executeJs. Skip, fast-forward
                    // and rewind leave the reported playback state as it was.
                    executeJs("if(window.app && window.app.audio){ window.app.audio.seek(window.app.audio.currentTime + 10); }")
                }
                override fun onRewind() {
                    // Clamps at 0. For example, at 4 s a rewind lands on 0 instead of -6.
                    executeJs("if(window.app && window.app.audio){ window.app.audio.seek(Math.max(0, window.app.audio.currentTime - 10)); }")
                }
            })
            // The session starts out reported as paused, with an unknown position and speed 1.0,
            // until the page reports that it plays.
            session.setPlaybackState(
                android.media.session.PlaybackState.Builder()
                    .setActions(
                        android.media.session.PlaybackState.ACTION_PLAY or
                        android.media.session.PlaybackState.ACTION_PAUSE or
                        android.media.session.PlaybackState.ACTION_PLAY_PAUSE or
                        android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
                        android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        android.media.session.PlaybackState.ACTION_STOP or
                        android.media.session.PlaybackState.ACTION_FAST_FORWARD or
                        android.media.session.PlaybackState.ACTION_REWIND
                    )
                    .setState(android.media.session.PlaybackState.STATE_PAUSED, android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1.0f)
                    .build()
            )
            // An active session receives media buttons and system controls; onResume sets it
            // active again.
            session.isActive = true
            mediaSession = session
        } catch (e: Exception) {
            Log.e("TrackerMusic", "Failed initializing native MediaSession: ${e.message}")
        }
    }

    /**
     * Called from the session callbacks, from key handling and, via runOnUiThread, from the page's
     * updatePlayState. The full action set is rebuilt each time because setPlaybackState replaces
     * the whole state. The position stays unknown, so the system UI shows no progress.
     */
    fun updatePlaybackState(isPlaying: Boolean) {
        try {
            val state = android.media.session.PlaybackState.Builder()
                .setActions(
                    android.media.session.PlaybackState.ACTION_PLAY or
                    android.media.session.PlaybackState.ACTION_PAUSE or
                    android.media.session.PlaybackState.ACTION_PLAY_PAUSE or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
                    android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                    android.media.session.PlaybackState.ACTION_STOP or
                    android.media.session.PlaybackState.ACTION_FAST_FORWARD or
                    android.media.session.PlaybackState.ACTION_REWIND
                )
                .setState(
                    if (isPlaying) android.media.session.PlaybackState.STATE_PLAYING else android.media.session.PlaybackState.STATE_PAUSED,
                    android.media.session.PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                    1.0f
                )
                .build()
            // Does nothing if setup failed or after onDestroy.
            mediaSession?.setPlaybackState(state)
        } catch (e: Exception) {
            Log.w("TrackerMusic", "Error updating playback state: ${e.message}")
        }
    }

    // Обработка нажатий клавиш на гарнитуре или ПДУ ТВ-приставки
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; the matching key-up goes to super.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Toggles without checking state and falls back to window.demoApp when window.app
                // is absent. The native playback state is not updated here, so it changes only if
                // the page calls updatePlayState.
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_HEADSETHOOK -> {
                    // Если музыка играет - поставить на паузу, иначе - включить
                    executeJs("if(window.app){ window.app.togglePlay(); } else if(window.demoApp){ window.demoApp.audio.togglePlay(); }")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    executeJs("if(window.app && window.app.audio && !window.app.audio.isPlaying){ window.app.togglePlay(); }")
                    updatePlaybackState(true)
                    return true
                }
                // Stop is mapped to the same pause script as pause.
                KeyEvent.KEYCODE_MEDIA_PAUSE,
                KeyEvent.KEYCODE_MEDIA_STOP -> {
                    executeJs("if(window.app && window.app.audio && window.app.audio.isPlaying){ window.app.togglePlay(); }")
                    updatePlaybackState(false)
                    return true
                }
                // The fast-forward and rewind keys skip whole tracks here, while the MediaSession
                // callbacks for the same actions seek by 10 seconds.
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    executeJs("if(window.app){ window.app.nextTrack(); } else if(window.demoApp){ window.demoApp.playNext(); }")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    executeJs("if(window.app){ window.app.prevTrack(); } else if(window.demoApp){ window.demoApp.playPrev(); }")
                    return true
                }
                KeyEvent.KEYCODE_BACK -> {
                    // WebView history comes first; the exit prompt appears only when there is
                    // nothing to go back to.
                    if (webView.canGoBack()) {
                        webView.goBack()
                        return true
                    } else {
                        if (backPressedOnce) {
                            finish()
                            return true
                        }
                        backPressedOnce = true
                        Toast.makeText(this, "Нажмите «Назад» еще раз для выхода", Toast.LENGTH_SHORT).show()
                        // Example: presses at 0 ms and 1500 ms exit the app. Presses at 0 ms and
                        // 2500 ms show the toast twice, because the flag was reset at 2000 ms.
                        exitHandler.postDelayed({ backPressedOnce = false }, 2000)
                        return true
                    }
                }
            }
        }
        // Every other key, and the key-up of the handled keys, goes to default dispatch.
        return super.dispatchKeyEvent(event)
    }

    private fun executeJs(script: String) {
        // Posting to the WebView's queue runs evaluateJavascript on the UI thread whichever thread
        // called. Scripts run in posting order, and their results are discarded.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
    }

    // Нативный интерфейс, доступный из JS как TrackerNative
    class WebAppInterface(private val activity: MainActivity) {
        @JavascriptInterface
        fun isAndroidTV(): Boolean = activity.isTV

        @JavascriptInterface
        fun isLowEndDevice(): Boolean {
            if (activity.isTV) return true // Всегда включаем Lite-режим для всех Android TV приставок
            
            // Number of cores available to the runtime.
            val availableProcessors = Runtime.getRuntime().availableProcessors()
            val activityManager = activity.getSystemService(android.content.Context.ACTIVITY_SERVICE) as? android.app.ActivityManager
            val memoryInfo = android.app.ActivityManager.MemoryInfo()
            activityManager?.getMemoryInfo(memoryInfo)
            // Converts bytes to GiB. For example, 3,221,225,472 bytes gives exactly 3.0, which is
            // at or below 3.2 and counts as low-end. If the ActivityManager cast fails, totalMem
            // stays 0, so the device is also treated as low-end.
            val totalRamGb = memoryInfo.totalMem.toDouble() / (1024 * 1024 * 1024)
            
            // Включаем режим производительности, если ядер не больше 4 или оперативки не больше 3.2 ГБ
            return availableProcessors <= 4 || totalRamGb <= 3.2
        }

        /**
         * Same literal as the version appended to the user agent in setupWebView. The two are not
         * linked, so both need changing together.
         */
        @JavascriptInterface
        fun getAppVersion(): String = "1.0.2"

        @JavascriptInterface
        fun updatePlayState(isPlaying: Boolean) {
            activity.runOnUiThread {
                activity.updatePlaybackState(isPlaying)
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun checkForUpdates() {
            AppUpdater.checkManually(activity)
        }

        @JavascriptInterface
        fun onUpdateJson(jsonStr: String) {
            activity.runOnUiThread {
                // Receives the JSON text from the script injected in onPageFinished. The trailing
                // true is passed unchanged to AppUpdater.processUpdateJson.
                AppUpdater.processUpdateJson(activity, jsonStr, true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Reactivates the session each time the activity returns to the foreground.
        mediaSession?.isActive = true
    }

    override fun onPause() {
        super.onPause()
        webView.onPause()
    }

    override fun onDestroy() {
        // Released before the WebView is destroyed and then set to null, so any later ?. call does
        // nothing.
        mediaSession?.release()
        mediaSession = null
        webView.destroy()
        super.onDestroy()
    }
}
