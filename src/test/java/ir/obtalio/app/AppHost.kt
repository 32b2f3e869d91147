package ir.obtalio.app

import android.app.Activity
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.webkit.WebView
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * The host's part that Robolectric 4.18.1 leaves out, for the tests and the start example: the
 * process start (Android creates the manifest's content providers, among them Firebase's), and the
 * launches that Android's launcher and a tapped notification make.
 */
object AppHost {
    private val application get() = RuntimeEnvironment.getApplication()

    fun startProcess() {
        // A new process starts without the static state that Firebase keeps (its apps and its token
        // store); in Robolectric's sandbox that state outlives one test's application.
        FirebaseApp.clearInstancesForTest()
        FirebaseMessaging::class.java.getDeclaredMethod("clearStoreForTest")
            .apply { isAccessible = true }
            .invoke(null)
        application.packageManager
            .getPackageInfo(application.packageName, PackageManager.GET_PROVIDERS)
            .providers
            .orEmpty()
            .forEach { provider ->
                Robolectric.setupContentProvider(
                    Class.forName(provider.name).asSubclass(ContentProvider::class.java),
                    provider.authority,
                )
            }
    }

    /** The intent that the launcher sends, to the activity that the manifest names for it. */
    fun launcherIntent(): Intent {
        val intent = Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(application.packageName)
        val activity = application.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        return intent.setClassName(activity.packageName, activity.name)
    }

    /**
     * Hands the messaging service a message with these data, as Firebase does, and returns the
     * intent that a tap on its notification sends, or null when none was posted.
     */
    fun deliver(data: Map<String, String>): Intent? {
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        val before = notifications.allNotifications.toSet()
        val service = Robolectric.setupService(ObtalioFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("obtalio@fcm.googleapis.com").setData(data).build())
        val posted = (notifications.allNotifications - before).singleOrNull() ?: return null
        return shadowOf(posted.contentIntent).savedIntent
    }

    private var startedAt = 0L

    fun start(intent: Intent, savedState: Bundle? = null): ActivityController<MainActivity> {
        startedAt = SystemClock.uptimeMillis()
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(activityClass, intent) as ActivityController<MainActivity>
        return if (savedState == null) controller.setup() else controller.setup(savedState)
    }

    /**
     * A configuration change: Android parcels the saved state before it destroys the activity, and
     * starts the new one from that copy. Robolectric's own recreate hands on the live bundle, where
     * the WebView's shadow keeps its history list, which onDestroy's clearHistory then empties.
     */
    fun recreate(controller: ActivityController<MainActivity>): ActivityController<MainActivity> {
        val state = Bundle().also { controller.pause().saveInstanceState(it) }
        val parcel = Parcel.obtain().apply {
            writeBundle(state)
            setDataPosition(0)
        }
        val copy = parcel.readBundle(javaClass.classLoader)
        parcel.recycle()
        controller.stop().destroy()
        return start(controller.get().intent, copy)
    }

    /** The WebView's part: a page has finished loading, and the WebView keeps it in its history. */
    fun finishPage(webView: WebView, url: String = webView.url) {
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    /**
     * Runs the main looper until this long after the last start. Robolectric plays the splash's
     * animations to their end while it starts the activity, which takes some 2.6 s of its clock.
     */
    fun runUntil(afterStart: Duration) {
        val left = startedAt + afterStart.toMillis() - SystemClock.uptimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(left.coerceAtLeast(0)))
    }
}
