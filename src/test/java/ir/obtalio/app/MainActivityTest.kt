package ir.obtalio.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Drives MainActivity through AppHost the way Android would: a launcher start, splash timing on
 * Robolectric's clock, link routing and Back, error pages and recreation. Times given to runUntil
 * are counted from the activity's start. finishPage plays the WebView's part by pushing a history
 * entry and calling the client's onPageFinished, so each test decides when a page is done. The
 * request and error helpers build the minimal WebResourceRequest and WebResourceError that the
 * client's callbacks take.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The first page a launcher start loads, and also the base URL and the retry target of the
     * error page.
     */
    private val loginUrl = "https://lunch-portal.example/login/"

    @Before
    fun startProcess() = AppHost.startProcess()

    private fun start() = AppHost.start(AppHost.launcherIntent())

    private fun MainActivity.webView() = findViewById<WebView>(R.id.webView)

    private fun MainActivity.splash() = findViewById<View>(R.id.splashOverlay)

    private fun MainActivity.finishPage(url: String = webView().url) = AppHost.finishPage(webView(), url)

    /**
     * Only the URL and the main-frame flag vary. The client tells main-frame failures from
     * subresource ones by that flag.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun error(text: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = text
    }

    @Test
    fun launcherOpensSplashOverLoginPageUntilPageAndMinimumTime() {
        val activity = start().get()
        val settings = activity.webView().settings

        assertEquals(activity.getColor(R.color.obtalio_burgundy_dark), activity.window.statusBarColor)
        assertEquals(activity.getColor(R.color.obtalio_burgundy_dark), activity.window.navigationBarColor)
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        // A launcher start loads the login page first.
        assertEquals(loginUrl, shadowOf(activity.webView()).lastLoadedUrl)
        // Faded in, and the loader's bar swept from past the track's right edge to past its left.
        assertEquals(1f, activity.splash().alpha)
        assertTrue(activity.findViewById<View>(R.id.loaderBar).translationX < 0f)

        // The page finishes right after start, so only the splash's minimum time keeps it up:
        // still shown at 3.2 s, gone by 3.8 s.
        activity.finishPage()
        AppHost.runUntil(Duration.ofMillis(3_200))
        assertEquals(View.VISIBLE, activity.splash().visibility)
        AppHost.runUntil(Duration.ofMillis(3_800))
        assertEquals(View.GONE, activity.splash().visibility)
    }

    @Test
    fun splashClosesAtTwelveSecondsWhenNoPageFinishes() {
        val activity = start().get()

        // No page ever finishes. The splash stays up until a cap that falls between 11.9 s and
        // 12.5 s after start.
        AppHost.runUntil(Duration.ofMillis(11_900))
        assertEquals(View.VISIBLE, activity.splash().visibility)
        AppHost.runUntil(Duration.ofMillis(12_500))
        assertEquals(View.GONE, activity.splash().visibility)
    }

    @Test
    fun skipAndBackWaiveMinimumTimeButSplashStillWaitsForPage() {
        val skipped = start().get()
        val skipButton = skipped.findViewById<TextView>(R.id.skipButton)
        // Skipping disables the button and relabels it with the loading text while the page is
        // still pending.
        skipButton.performClick()
        assertFalse(skipButton.isEnabled)
        assertEquals(skipped.getString(R.string.splash_loading), skipButton.text)
        // At 3.0 s the splash is still up only because no page has finished. Once one does, the
        // splash is gone by 3.2 s, earlier than the minimum time seen in the first test allows.
        AppHost.runUntil(Duration.ofMillis(3_000))
        assertEquals(View.VISIBLE, skipped.splash().visibility)
        skipped.finishPage()
        AppHost.runUntil(Duration.ofMillis(3_200))
        assertEquals(View.GONE, skipped.splash().visibility)

        val backed = start().get()
        // Back during the splash acts like skip. The activity consumes it and does not finish, and
        // the splash closes as soon as the page finishes.
        backed.onBackPressedDispatcher.onBackPressed()
        assertFalse(backed.isFinishing)
        backed.finishPage()
        AppHost.runUntil(Duration.ofMillis(3_200))
        assertEquals(View.GONE, backed.splash().visibility)
    }

    @Test
    fun webLinksStayOtherSchemesGoOutAndBackWalksHistoryThenLeaves() {
        val activity = start().get()
        val client = shadowOf(activity.webView()).webViewClient
        val application = RuntimeEnvironment.getApplication()
        // A made-up dialer handles tel: links. checkActivities(true) makes Robolectric throw on
        // any start that no activity resolves, so only resolvable links can be started without
        // failing the test.
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        shadowOf(application.packageManager).addActivityIfNotPresent(dialer)
        shadowOf(application.packageManager)
            .addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("tel")
            })
        shadowOf(application).checkActivities(true)

        // http and upper-case https both stay in the WebView, so the scheme check ignores case.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("http://portal.example/a")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("HTTPS://portal.example/b")))
        // A tel: link is handed to Android as an ACTION_VIEW intent, and true tells the WebView
        // not to load it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView(), request("tel:+982100000000")))
        val external = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("tel:+982100000000", external.dataString)
        // No activity here handles mailto. The test expects false and no exception, which leaves
        // the link to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView(), request("mailto:team@portal.example")))

        // The login page finishes and the splash closes, then a portal page is pushed on top. The
        // first Back returns to the login page; the second, with no history left, finishes the
        // activity.
        activity.finishPage()
        AppHost.runUntil(Duration.ofMillis(3_800))
        activity.finishPage("https://portal.example/ui/")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(loginUrl, activity.webView().url)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)

        // On a device this Back only moves the launcher's task to the back; when the user returns
        // and browses on, Back walks the history again.
        activity.finishPage("https://portal.example/ui/messages/")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(loginUrl, activity.webView().url)
    }

    @Test
    fun failedMainFrameShowsEscapedErrorPageAndFailedSubresourceChangesNothing() {
        val activity = start().get()
        val client = shadowOf(activity.webView()).webViewClient

        // A failed subresource leaves the page as it is: nothing is loaded through
        // loadDataWithBaseURL.
        client.onReceivedError(activity.webView(), request("https://portal.example/logo.png", mainFrame = false), error("lost"))
        assertNull(shadowOf(activity.webView()).lastLoadDataWithBaseURL)

        // The description and the failed URL are HTML-escaped (&, <, >, " and ') into a
        // right-to-left page based on the login URL. That page's retry script sends the WebView
        // back to the login page.
        client.onReceivedError(activity.webView(), request("https://portal.example/?a=1&b=<2>"), error("<b>\"Tom's\" & co</b>"))
        val page = shadowOf(activity.webView()).lastLoadDataWithBaseURL
        assertEquals(loginUrl, page.baseUrl)
        assertTrue(page.data.contains("dir=\"rtl\""))
        assertTrue(page.data.contains("<p>&lt;b&gt;&quot;Tom&#39;s&quot; &amp; co&lt;/b&gt;</p>"))
        assertTrue(page.data.contains("https://portal.example/?a=1&amp;b=&lt;2&gt;"))
        assertTrue(page.data.contains("location.href='$loginUrl'"))
        // An error counts as a finished page for the splash.
        AppHost.runUntil(Duration.ofMillis(3_800))
        assertEquals(View.GONE, activity.splash().visibility)

        // A blank description is replaced by the app's own default message.
        client.onReceivedError(activity.webView(), request("https://portal.example/"), error(" "))
        assertTrue(shadowOf(activity.webView()).lastLoadDataWithBaseURL.data.contains("<p>ارتباط با سرور برقرار نشد.</p>"))
    }

    @Test
    fun recreationRestoresHistoryWithoutReplayingSplash() {
        // The splash is closed first and an orders page is pushed, so recreation has a two-page
        // history to carry over.
        val controller = start()
        controller.get().finishPage()
        AppHost.runUntil(Duration.ofMillis(3_800))
        controller.get().finishPage("https://portal.example/ui/orders/")

        // The recreated activity starts from the saved state. The test expects it to restore the
        // orders page with the login page behind it and to keep the splash closed.
        val activity = AppHost.recreate(controller).get()

        assertEquals(View.GONE, activity.splash().visibility)
        // Only the splash's animation gives the skip button its listener.
        assertFalse(activity.findViewById<View>(R.id.skipButton).hasOnClickListeners())
        assertEquals("https://portal.example/ui/orders/", activity.webView().url)
        assertTrue(activity.webView().canGoBack())
    }
}
