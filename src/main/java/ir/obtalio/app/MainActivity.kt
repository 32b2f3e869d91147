/*
 * Hosts a web portal in a WebView behind an animated splash overlay, and routes push-notification
 * taps to pages inside it. onCreate wires the views, configures the WebView, back handling and
 * push setup, then either restores saved WebView state or loads a pending notification target or
 * the login page. The splash hides only once both pageReady and minimumSplashElapsed are true.
 * Page loads, load errors, two timers, the skip button and back presses set these flags and all
 * call dismissSplashWhenReady. Notification targets live in NotificationDeepLinkStore. After each
 * page finishes, two flags decide whether to wait for login, reopen the target, highlight a
 * message or drop the target.
 */
package ir.obtalio.app

import android.Manifest
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale

/**
 * Ties the WebView to the activity lifecycle: it is paused and resumed with the activity, its
 * history is saved into the instance state bundle, and it is torn down in onDestroy.
 */
class MainActivity : ComponentActivity() {

    companion object {
        /**
         * Loaded on a fresh start when no notification target is pending; also serves as the error
         * page's base URL and as its retry link.
         */
        private const val LOGIN_URL =
            "https://lunch-portal.example/login/"

        /**
         * Lower bound on splash time: the minimum runnable marks it elapsed after this many
         * milliseconds, unless the skip button or back press does so sooner.
         */
        private const val MINIMUM_SPLASH_MS = 3250L

        /**
         * Upper bound: after this delay the maximum runnable forces both readiness flags true, so
         * a page that never finishes loading cannot keep the splash up.
         */
        private const val MAXIMUM_SPLASH_MS = 12000L

        /**
         * Bundle key carrying splashDismissed across recreation, so a recreated activity hides the
         * overlay at once instead of replaying the splash.
         */
        private const val KEY_SPLASH_DISMISSED =
            "obtalio_splash_dismissed"
    }

    /**
     * Runs the two splash timers on the main thread; onDestroy clears every callback posted to it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var webView: WebView

    private lateinit var splashOverlay: FrameLayout

    private lateinit var skipButton: TextView

    private lateinit var loaderTrack: View

    private lateinit var loaderBar: View

    private lateinit var notificationDeepLinkStore: NotificationDeepLinkStore

    /**
     * True while the WebView is heading toward a stored notification target; if some other
     * allowed, non-login page finishes while it is set, the target is dropped.
     */
    private var notificationNavigationStarted = false

    /**
     * Created in onCreate; the permission and token callbacks check isInitialized before using it
     * because they run asynchronously.
     */
    private lateinit var endpointBridge: NotificationEndpointBridge

    /**
     * Registered as a field initializer, since registerForActivityResult must be called before the
     * activity is started. The callback re-registers through the bridge with the current URL
     * whatever the grant result is.
     */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (::endpointBridge.isInitialized && ::webView.isInitialized) {
                endpointBridge.registerNow(
                    webView = webView,
                    url = webView.url,
                )
            }
        }

    /**
     * Repeats infinitely, so it must be cancelled explicitly, both on splash dismissal and in
     * onDestroy.
     */
    private var loaderAnimator: ObjectAnimator? = null

    private var pageReady = false

    private var minimumSplashElapsed = false

    private var splashDismissed = false

    private var splashAnimationStarted = false

    /**
     * Set when the login page finishes while a target is pending; the next allowed page after
     * login that is not the target then triggers reopening the target.
     */
    private var loginPageObservedForPendingNotification = false

    private val minimumSplashRunnable = Runnable {
        minimumSplashElapsed = true
        dismissSplashWhenReady()
    }

    /**
     * Pretends the page is ready, so the splash goes away after the maximum delay even if loading
     * stalls.
     */
    private val maximumSplashRunnable = Runnable {
        pageReady = true
        minimumSplashElapsed = true
        dismissSplashWhenReady()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so the inflated views use it.
        setTheme(R.style.Theme_Obtalio)

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        window.statusBarColor =
            getColor(R.color.obtalio_burgundy_dark)

        window.navigationBarColor =
            getColor(R.color.obtalio_burgundy_dark)

        webView = findViewById(R.id.webView)

        splashOverlay = findViewById(R.id.splashOverlay)

        skipButton = findViewById(R.id.skipButton)

        loaderTrack = findViewById(R.id.loaderTrack)

        loaderBar = findViewById(R.id.loaderBar)

        endpointBridge = NotificationEndpointBridge(
            InstallationIdStore(this),
        )

        notificationDeepLinkStore =
            NotificationDeepLinkStore(this)

        // Absent on first launch, when the bundle is null, so the splash then plays.
        splashDismissed =
            savedInstanceState
                ?.getBoolean(KEY_SPLASH_DISMISSED, false)
                ?: false

        if (splashDismissed) {
            splashOverlay.visibility = View.GONE
        } else {
            prepareAndStartSplashAnimation()
        }

        configureWebView()

        configureBackNavigation()

        configurePushNotifications()

        // Stores any notification target carried by the launching intent; the returned value is
        // consulted only in the restored-state branch.
        val incomingNotificationTarget =
            notificationDeepLinkStore.capture(intent)

        // restoreState returns null when nothing could be restored; a non-null result means the
        // page history came back, so no initial URL is loaded.
        val restoredWebViewState =
            savedInstanceState?.let(webView::restoreState)

        // With history restored, the splash has nothing to wait for: both flags are forced true,
        // and the dismiss call is a no-op if the bundle already marked it dismissed.
        if (restoredWebViewState != null) {
            pageReady = true
            minimumSplashElapsed = true

            dismissSplashWhenReady()

            // Deferred to a later main-loop pass after onCreate returns, then compares the
            // restored page with the stored target.
            mainHandler.post {
                val pendingNotificationTarget =
                    notificationDeepLinkStore.read()

                val currentUrl =
                    webView.url
                        .orEmpty()

                // Reopen the target only if the restored page is neither the login page nor the target itself
                val shouldOpenPendingTarget =
                    incomingNotificationTarget != null ||
                        (
                            pendingNotificationTarget != null &&
                                !NotificationDeepLinkStore
                                    .isLoginUrl(
                                        currentUrl,
                                    ) &&
                                !NotificationDeepLinkStore
                                    .isSameDestination(
                                        currentUrl,
                                        pendingNotificationTarget
                                            .targetUrl,
                                    )
                        )

                // A target captured from the launching intent is reopened regardless of the
                // restored page; a merely stored target is reopened only under the conditions
                // above.
                if (shouldOpenPendingTarget) {
                    openPendingNotificationTarget()
                }
            }
        } else {
            // Fresh start: if a target is stored, it is loaded directly and marked as started, so
            // a redirect away from it can be recognised when the page finishes.
            val pendingNotificationTarget =
                notificationDeepLinkStore.read()

            notificationNavigationStarted =
                pendingNotificationTarget != null

            // Example: with nothing stored, read returns null and the WebView opens LOGIN_URL.
            val initialUrl =
                pendingNotificationTarget?.targetUrl
                    ?: LOGIN_URL

            webView.loadUrl(initialUrl)
        }

        // Both timers run only while the splash is showing; dismissSplashWhenReady removes
        // whichever has not fired yet.
        if (!splashDismissed) {
            mainHandler.postDelayed(
                minimumSplashRunnable,
                MINIMUM_SPLASH_MS,
            )

            mainHandler.postDelayed(
                maximumSplashRunnable,
                MAXIMUM_SPLASH_MS,
            )
        }
    }

    /**
     * The channel is ensured before permission and token work, so notifications have a channel to
     * post to.
     */
    private fun configurePushNotifications() {
        ObtalioFirebaseMessagingService
            .ensureNotificationChannel(this)

        requestNotificationPermissionWhenRequired()

        refreshFirebaseToken()
    }

    /**
     * Before API 33, posting notifications needs no runtime permission, so nothing is requested.
     */
    private fun requestNotificationPermissionWhenRequired() {
        if (
            Build.VERSION.SDK_INT <
            Build.VERSION_CODES.TIRAMISU
        ) {
            return
        }

        val permissionAlreadyGranted =
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED

        if (permissionAlreadyGranted) {
            return
        }

        notificationPermissionLauncher.launch(
            Manifest.permission.POST_NOTIFICATIONS,
        )
    }

    /**
     * Failed or blank results are ignored. A token such as " abc " is trimmed to "abc", saved
     * through FcmTokenStore, then registered through the bridge with the current page URL.
     */
    private fun refreshFirebaseToken() {
        FirebaseMessaging.getInstance()
            .token
            .addOnCompleteListener { tokenTask ->
                if (!tokenTask.isSuccessful) {
                    return@addOnCompleteListener
                }

                val token =
                    tokenTask.result
                        ?.trim()

                if (token.isNullOrBlank()) {
                    return@addOnCompleteListener
                }

                FcmTokenStore(this)
                    .save(token)

                if (::endpointBridge.isInitialized && ::webView.isInitialized) {
                    endpointBridge.registerNow(
                        webView = webView,
                        url = webView.url,
                    )
                }
            }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.setBackgroundColor(Color.WHITE)

        webView.webChromeClient = WebChromeClient()

        webView.settings.apply {
            javaScriptEnabled = true

            domStorageEnabled = true

            databaseEnabled = true

            cacheMode = WebSettings.LOAD_DEFAULT

            mixedContentMode =
                WebSettings.MIXED_CONTENT_NEVER_ALLOW

            allowFileAccess = false

            allowContentAccess = true

            builtInZoomControls = false

            displayZoomControls = false

            mediaPlaybackRequiresUserGesture = true
        }

        // Cookies, including third-party ones for this WebView, are accepted. They are flushed
        // after every page load and on pause so the login session persists to storage.
        val cookieManager =
            CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        cookieManager.setAcceptThirdPartyCookies(
            webView,
            true,
        )

        webView.webViewClient = object : WebViewClient() {
            // Order matters: pageReady is set first so the dismiss call at the end can hide the
            // splash. Bridge and notification handling run in between, with the page that just
            // finished.
            override fun onPageFinished(
                view: WebView,
                url: String,
            ) {
                super.onPageFinished(view, url)

                pageReady = true

                CookieManager.getInstance().flush()

                endpointBridge.onPageFinished(
                    webView = view,
                    url = url,
                )

                handlePendingNotificationAfterPageFinished(
                    view = view,
                    url = url,
                )

                dismissSplashWhenReady()
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                super.onReceivedError(
                    view,
                    request,
                    error,
                )

                // Only a failed main-frame load replaces the page with the native error page;
                // failed images or scripts are ignored.
                if (request.isForMainFrame) {
                    showNativeErrorPage(
                        description =
                            error.description
                                ?.toString()
                                .orEmpty(),
                        failingUrl =
                            request.url
                                .toString(),
                    )
                }
            }

            // http and https stay inside the WebView by returning false. Any other scheme, or a
            // missing one, which becomes an empty string, is handed to the system. Returning false
            // when no app accepts it leaves the WebView to handle the URL.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val uri = request.url

                val scheme =
                    uri.scheme
                        ?.lowercase(Locale.ROOT)
                        .orEmpty()

                return when (scheme) {
                    "http", "https" -> false

                    else -> openExternalUri(uri)
                }
            }
        }
    }

    /**
     * Back press order: first hasten the splash, then go back in WebView history, and only then
     * fall through to the default behaviour.
     */
    private fun configureBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Only the minimum wait is skipped here; if the page is not ready yet, the
                    // splash stays until it is.
                    if (
                        splashOverlay.visibility ==
                        View.VISIBLE &&
                        !splashDismissed
                    ) {
                        minimumSplashElapsed = true

                        dismissSplashWhenReady()

                        return
                    }

                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        // Disables this callback and re-dispatches, so the default back handling
                        // (finishing) runs, then enables it again for when the task returns.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            },
        )
    }

    /**
     * Guarded so a second call does nothing. Every animated view is first put in its hidden start
     * state, then animated with staggered delays.
     */
    private fun prepareAndStartSplashAnimation() {
        if (splashAnimationStarted) {
            return
        }

        splashAnimationStarted = true

        val splashCard = findViewById<View>(R.id.splashCard)
        val logoContainer = findViewById<View>(R.id.logoContainer)
        val latinBrand = findViewById<View>(R.id.brandLatinText)
        val eyebrow = findViewById<View>(R.id.eyebrowText)
        val title = findViewById<View>(R.id.titleText)
        val subtitle = findViewById<View>(R.id.subtitleText)
        val loadingText = findViewById<View>(R.id.loadingText)
        val glowTop = findViewById<View>(R.id.backgroundGlowTop)
        val glowBottom = findViewById<View>(R.id.backgroundGlowBottom)

        // The overlay starts fully transparent and fades in over 420 ms.
        splashOverlay.alpha = 0f

        splashCard.alpha = 0f
        splashCard.scaleX = 0.97f
        splashCard.scaleY = 0.97f

        logoContainer.alpha = 0f
        logoContainer.scaleX = 0.78f
        logoContainer.scaleY = 0.78f
        logoContainer.translationY = dp(12f)
        logoContainer.rotation = -2f

        // Each of these views starts invisible and shifted 12 dp down; animateFadeUp later brings
        // it back with its own delay.
        listOf<View>(
            latinBrand,
            eyebrow,
            title,
            subtitle,
            loaderTrack,
            loadingText,
            skipButton,
        ).forEach { view ->
            view.alpha = 0f
            view.translationY = dp(12f)
        }

        splashOverlay
            .animate()
            .alpha(1f)
            .setDuration(420L)
            .setInterpolator(DecelerateInterpolator())
            .start()

        splashCard
            .animate()
            .alpha(1f)
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(620L)
            .setInterpolator(DecelerateInterpolator())
            .start()

        logoContainer
            .animate()
            .alpha(1f)
            .translationY(0f)
            .scaleX(1f)
            .scaleY(1f)
            .rotation(0f)
            .setStartDelay(90L)
            .setDuration(900L)
            .setInterpolator(OvershootInterpolator(0.78f))
            .start()

        animateFadeUp(
            view = latinBrand,
            delay = 180L,
            duration = 520L,
        )

        animateFadeUp(
            view = eyebrow,
            delay = 270L,
            duration = 550L,
        )

        animateFadeUp(
            view = title,
            delay = 380L,
            duration = 620L,
        )

        animateFadeUp(
            view = subtitle,
            delay = 500L,
            duration = 650L,
        )

        animateFadeUp(
            view = loaderTrack,
            delay = 660L,
            duration = 560L,
        )

        animateFadeUp(
            view = loadingText,
            delay = 760L,
            duration = 520L,
        )

        animateFadeUp(
            view = skipButton,
            delay = 300L,
            duration = 450L,
        )

        glowTop
            .animate()
            .scaleX(1.06f)
            .scaleY(1.06f)
            .alpha(0.88f)
            .setDuration(1_800L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        glowBottom
            .animate()
            .scaleX(1.08f)
            .scaleY(1.08f)
            .alpha(0.92f)
            .setStartDelay(260L)
            .setDuration(1_900L)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .start()

        // Posted so it runs after layout; before measurement the track width is 0 and
        // startLoaderAnimation would return without animating.
        loaderTrack.post {
            startLoaderAnimation()
        }

        // Skip only waives the minimum wait. If the page is still loading, the disabled button
        // shows the loading text until pageReady allows the dismissal.
        skipButton.setOnClickListener {
            minimumSplashElapsed = true

            skipButton.isEnabled = false

            skipButton.text =
                getString(R.string.splash_loading)

            dismissSplashWhenReady()
        }
    }

    /**
     * Fades a view to full opacity while sliding it back to its resting position, after the given
     * delay.
     */
    private fun animateFadeUp(
        view: View,
        delay: Long,
        duration: Long,
    ) {
        view
            .animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(delay)
            .setDuration(duration)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Sweeps the bar from just past the track's right edge to just past its left edge, forever.
     * Example at density 2 with a 300 px track and 80 px bar: from 312 to -92 px, each pass taking
     * 1280 ms.
     */
    private fun startLoaderAnimation() {
        val trackWidth = loaderTrack.width

        if (trackWidth <= 0) {
            return
        }

        val barWidth = loaderBar.width

        // Also skipped once the splash is dismissed, so a late post cannot restart the animation.
        if (barWidth <= 0 || splashDismissed) {
            return
        }

        val startPosition = trackWidth + dp(6f)

        val endPosition = -barWidth.toFloat() - dp(6f)

        loaderBar.translationX = startPosition

        // Any earlier animator is cancelled first so two never drive the bar at once.
        loaderAnimator?.cancel()

        loaderAnimator =
            ObjectAnimator.ofFloat(
                loaderBar,
                View.TRANSLATION_X,
                startPosition,
                endPosition,
            ).apply {
                duration = 1_280L

                repeatCount = ValueAnimator.INFINITE

                interpolator =
                    AccelerateDecelerateInterpolator()

                start()
            }
    }

    /**
     * Single gate for hiding the splash: it proceeds only once, and only when the page is ready
     * and the minimum time has passed.
     */
    private fun dismissSplashWhenReady() {
        if (
            splashDismissed ||
            !pageReady ||
            !minimumSplashElapsed
        ) {
            return
        }

        splashDismissed = true

        // The timers are removed so neither fires after dismissal.
        mainHandler.removeCallbacks(minimumSplashRunnable)

        mainHandler.removeCallbacks(maximumSplashRunnable)

        loaderAnimator?.cancel()

        loaderAnimator = null

        splashOverlay
            .animate()
            .alpha(0f)
            .setDuration(460L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                // Alpha is restored after hiding, so the overlay is opaque again if it is ever
                // made visible.
                splashOverlay.visibility = View.GONE

                splashOverlay.alpha = 1f

                webView.requestFocus()
            }
            .start()
    }

    /**
     * Marks the page ready so the splash can leave, then shows inline HTML in place of the failed
     * page. The HTML is loaded with LOGIN_URL as its base URL, and its button navigates back to
     * LOGIN_URL.
     */
    private fun showNativeErrorPage(
        description: String,
        failingUrl: String,
    ) {
        pageReady = true

        // A blank error description is replaced with a fixed fallback message.
        val safeDescription =
            description.ifBlank {
                "ارتباط با سرور برقرار نشد."
            }

        val errorHtml = """
            <!doctype html>
            <html lang="fa" dir="rtl">
            <head>
              <meta name="viewport" content="width=device-width,initial-scale=1">
              <style>
                body{margin:0;background:#fff8f4;color:#25030a;font-family:Tahoma,Arial,sans-serif;display:grid;place-items:center;min-height:100vh;padding:24px;box-sizing:border-box}
                .box{max-width:430px;background:#fff;border:1px solid #eed8d4;border-radius:24px;padding:28px;box-shadow:0 20px 55px rgba(37,3,10,.12);text-align:center}
                h2{margin:0 0 12px;color:#74141f}p{line-height:2;margin:8px 0}.url{font-size:11px;direction:ltr;word-break:break-all;color:#80666a}
                button{margin-top:18px;border:0;border-radius:999px;padding:12px 24px;background:#74141f;color:#fff;font-weight:bold;font-size:14px}
              </style>
            </head>
            <body>
              <div class="box">
                <h2>اتصال به ناهارلند ممکن نشد</h2>
                <p>${escapeHtml(safeDescription)}</p>
                <p class="url">${escapeHtml(failingUrl)}</p>
                <button onclick="location.href='$LOGIN_URL'">
                  تلاش دوباره
                </button>
              </div>
            </body>
            </html>
        """.trimIndent()

        // The description and failing URL are inserted via escapeHtml, so text such as <b> shows
        // literally rather than as markup.
        webView.loadDataWithBaseURL(
            LOGIN_URL,
            errorHtml,
            "text/html",
            "UTF-8",
            null,
        )

        dismissSplashWhenReady()
    }

    /**
     * Returns true only when an activity accepted the intent; ActivityNotFoundException yields
     * false.
     */
    private fun openExternalUri(
        uri: Uri,
    ): Boolean {
        return try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    uri,
                ),
            )

            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    /**
     * Called from onNewIntent and from the posted restore check, hence the isInitialized guards.
     * The target is read fresh from the store rather than passed in.
     */
    private fun openPendingNotificationTarget() {
        if (!::webView.isInitialized || !::notificationDeepLinkStore.isInitialized) {
            return
        }

        val target =
            notificationDeepLinkStore.read()

        if (target == null) {
            return
        }

        notificationNavigationStarted = true

        // Reset so a login page seen during an earlier attempt does not count for this navigation.
        loginPageObservedForPendingNotification = false

        webView.loadUrl(
            target.targetUrl,
        )
    }

    /**
     * Example: the target is a message page while the user is logged out. The login page finishes
     * and the flag is set. After login, a dashboard finishes and the target is reopened. When the
     * target finishes, the message is focused and the target cleared.
     */
    private fun handlePendingNotificationAfterPageFinished(
        view: WebView,
        url: String,
    ) {
        val target =
            notificationDeepLinkStore.read()

        // With nothing pending, both flags are reset so stale state cannot affect later page
        // loads.
        if (target == null) {
            notificationNavigationStarted = false

            loginPageObservedForPendingNotification = false

            return
        }

        // Pages that fail this check leave the pending target and both flags untouched.
        if (
            !NotificationDeepLinkStore
                .isAllowedObtalioUrl(url)
        ) {
            return
        }

        if (
            NotificationDeepLinkStore
                .isLoginUrl(url)
        ) {
            loginPageObservedForPendingNotification = true

            notificationNavigationStarted = false

            return
        }

        if (
            NotificationDeepLinkStore
                .isSameDestination(
                    currentUrl = url,
                    targetUrl = target.targetUrl,
                )
        ) {
            // A blank message id means the target page is opened without scrolling to a message.
            if (target.messageId.isNotBlank()) {
                focusMessageInWebView(
                    view = view,
                    messageId = target.messageId,
                )
            }

            notificationDeepLinkStore.clear()

            notificationNavigationStarted = false

            loginPageObservedForPendingNotification = false

            return
        }

        if (loginPageObservedForPendingNotification) {
            openPendingNotificationTarget()

            return
        }

        // A target that was being opened but landed elsewhere, without the login page in between,
        // is dropped so navigation cannot loop.
        if (notificationNavigationStarted) {
            notificationDeepLinkStore.clear()

            notificationNavigationStarted = false

            loginPageObservedForPendingNotification = false
        }
    }

    /**
     * Only an id that parses to a positive Long is used, so only digits reach the script. Any
     * other id, such as "abc" or "0", returns without running anything.
     */
    private fun focusMessageInWebView(
        view: WebView,
        messageId: String,
    ) {
        val safeMessageId =
            messageId
                .toLongOrNull()
                ?.takeIf { value ->
                    value > 0L
                }
                ?: return

        // Polls up to 24 times at 150 ms intervals, about 3.6 seconds, for the element with that
        // data-message-id. It then scrolls it to the centre and outlines it for 2.6 seconds.
        val script = """
            (function () {
              var messageId = "$safeMessageId";
              var attempts = 0;
              var maxAttempts = 24;

              function locateMessage() {
                var element = document.querySelector(
                  '[data-message-id="' + messageId + '"]'
                );

                if (element) {
                  element.scrollIntoView({
                    behavior: 'smooth',
                    block: 'center'
                  });

                  element.style.transition =
                    'box-shadow 220ms ease';

                  element.style.boxShadow =
                    '0 0 0 3px rgba(116, 20, 31, 0.38)';

                  window.setTimeout(function () {
                    element.style.boxShadow = '';
                  }, 2600);

                  return;
                }

                attempts += 1;

                if (attempts < maxAttempts) {
                  window.setTimeout(
                    locateMessage,
                    150
                  );
                }
              }

              locateMessage();
            })();
        """.trimIndent()

        view.evaluateJavascript(
            script,
            null,
        )
    }

    /**
     * setIntent keeps getIntent current. Navigation happens only when the new intent carried a
     * target that capture stored.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)

        if (!::notificationDeepLinkStore.isInitialized) {
            return
        }

        notificationDeepLinkStore.capture(intent)
            ?: return

        openPendingNotificationTarget()
    }

    /**
     * "&" must be replaced first. Otherwise the "&" inside "&lt;" would be escaped again into
     * "&amp;lt;". For example, <b> becomes &lt;b&gt;.
     */
    private fun escapeHtml(value: String): String {
        // Quotes and apostrophes are escaped too, so the result is also usable inside attribute
        // values.
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }

    /**
     * Converts density-independent pixels to pixels: at density 2.0, dp(12f) returns 24f.
     */
    private fun dp(value: Float): Float {
        return value * resources.displayMetrics.density
    }

    override fun onPause() {
        // Cookies are flushed before the WebView pauses, so the session survives if the process is
        // killed in the background.
        CookieManager.getInstance().flush()

        webView.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        webView.onResume()

        // Gives the bridge a chance to send a heartbeat with the current page each time the
        // activity returns to the foreground.
        endpointBridge.maybeHeartbeat(
            webView = webView,
            url = webView.url,
        )
    }

    /**
     * Saves the splash flag and the WebView history, both read back in onCreate.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(
            KEY_SPLASH_DISMISSED,
            splashDismissed,
        )

        webView.saveState(outState)

        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // Passing null removes every pending callback, including both splash timers, so none runs
        // on a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null)

        loaderAnimator?.cancel()

        loaderAnimator = null

        webView.stopLoading()

        webView.webChromeClient = null

        // A plain WebViewClient replaces this activity's client, so the teardown loads below no
        // longer reach its callbacks.
        webView.webViewClient =
            WebViewClient()

        webView.loadUrl("about:blank")

        webView.clearHistory()

        webView.removeAllViews()

        webView.destroy()

        super.onDestroy()
    }
}
