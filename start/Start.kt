// The start of a part, under Robolectric as its host: does the platform app's part (publishes
// the signed-in user, launches WelcomeActivity with or without "usid") and prints what the
// screens show. Run by the README's start command; it asserts nothing.
package com.zalnerex.examWeb

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import com.tencent.smtt.sdk.TbsDownloader
import com.zalnerex.provider.core.db.CPVDUserData
import com.zalnerex.provider.core.db.PlatformUserProvider
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The platform app's part: its provider holds this signed-in user. */
fun publishUser(userId: Long, token: String, environment: Int) {
    // Each call sets up a provider under CPVDUserData.AUTHORITY and inserts one row, so tests can
    // call it again to change the user or environment.
    Robolectric.setupContentProvider(PlatformUserProvider::class.java, CPVDUserData.AUTHORITY)
    // These column names must match the ones CPVDUserData.getUser reads, and environment is stored
    // as an Int.
    RuntimeEnvironment.getApplication().contentResolver.insert(CPVDUserData.CONTENT_URI, ContentValues().apply {
        put("userId", userId)
        put("accessToken", token)
        put("environment", environment)
    })
}

/** Launches WelcomeActivity as the platform app does, with the extra "usid" where given. */
fun launchWelcome(usid: String?): WelcomeActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), WelcomeActivity::class.java)
    // When usid is null the extra is left out entirely, which is the case WelcomeActivity answers
    // with the sign-in dialog.
    usid?.let { intent.putExtra("usid", it) }
    // setup runs create, start and resume, so the screen has already acted on its intent by the
    // time it is returned.
    return Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()
}

/** The main page, opened for user 7 (token "tok") in production. */
fun launchMain(): MainActivity {
    publishUser(7, "tok", 1)
    // The activity is built with Robolectric's default intent, which carries no extras.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The system WebView behind the layout's `web` (X5 runs on it here). */
fun systemWebView(activity: Activity): WebView {
    val web = activity.findViewById<View>(R.id.web)
    // An X5 view exposes its inner system WebView through view. Otherwise the layout's web must
    // itself be a system WebView, and any other view type throws ClassCastException.
    return (web as? com.tencent.smtt.sdk.WebView)?.view as? WebView ?: web as WebView
}

/**
 * The parts' tests: X5 keeps its download thread from one test to the next, and Robolectric's reset
 * after a test can drop a settings write that thread waits on, so the next start hangs on X5's lock.
 * The thread is ended after each test, with its work done.
 */
abstract class X5StoppedAfterEachTest {
    @After
    fun stopX5DownloadThread() {
        // quitSafely lets queued messages run before the looper stops, and join waits for the
        // thread to end. A null handle, meaning the thread was never started, is skipped.
        TbsDownloader.getsTbsHandlerThread()?.apply { quitSafely(); join() }
    }
}

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        // the development environment's server on this machine unless given
        if (System.getProperty("examweb.devServer") == null) System.setProperty("examweb.devServer", "http://127.0.0.1:8080")
        // The defaults are user 1001, token "token-1001" and environment 1, and each can be
        // overridden with a -D system property.
        publishUser(System.getProperty("userId", "1001").toLong(), System.getProperty("token", "token-1001"),
            System.getProperty("environment", "1").toInt())
        // Without a usid property the launch carries no extra, so the dialog branch runs.
        val welcome = launchWelcome(System.getProperty("usid"))
        println("welcome: " + welcome.findViewById<TextView>(R.id.version_name_tv).text)
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let {
            println("dialog: " + shadowOf(it).message + " [" + it.getButton(AlertDialog.BUTTON_POSITIVE).text + "]")
        }
        val next = shadowOf(welcome).nextStartedActivity
        println("next activity: " + (next?.component?.className ?: "none"))
        // The run stops here when WelcomeActivity started nothing, as happens after the dialog.
        if (next == null) return
        // The main screen is built from the intent WelcomeActivity itself sent.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val web = systemWebView(main)
        println("page: " + web.url)
        println("cookies: " + CookieManager.getInstance().getCookie(web.url))
        // Only bridge names that have an object registered on the page's WebView are printed.
        println("bridge: " + listOf("Android", "xhBrowserJava").filter { shadowOf(web).getJavascriptInterface(it) != null })
    }
}
