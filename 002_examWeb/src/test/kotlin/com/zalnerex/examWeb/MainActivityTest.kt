/*
 * Robolectric tests of a MainActivity whose page is an X5WebView. Its inner system WebView,
 * reached through systemWebView, holds the URL, cookies, settings and the "xhBrowserJava" bridge.
 * The tests cover the URL chosen by environment, and pop-up windows that InnerWebChromeClient adds
 * over the page inside the root FrameLayout. They also cover the file chooser, which returns a
 * picked photo, a camera photo or nothing through a ValueCallback, as well as the back key and the
 * download listener. Every test starts from launchMain except the chooser test, which keeps the
 * ActivityController so it can recreate the screen.
 */
package com.zalnerex.examWeb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.widget.FrameLayout
import com.tencent.smtt.sdk.ValueCallback
import com.zalnerex.examWeb.util.X5WebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : X5StoppedAfterEachTest() {

    @Test
    fun pageOpensWithTheUsersCookiesSettingsAndBridge() {
        val main = launchMain()
        val web = systemWebView(main)
        // Environment 1 loads the exam host on port 6443 with a trailing slash, and the cookies
        // below are read for exactly that URL.
        assertEquals("https://exam.example:6443/", web.url)
        assertEquals("isIpad=true; TOKEN=tok", CookieManager.getInstance().getCookie(web.url))
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals(7L, (shadowOf(web).getJavascriptInterface("xhBrowserJava") as MainActivity).getUserId_2())
        val x5 = main.findViewById<X5WebView>(R.id.web)
        // After scrollTo(40, 30), scrollX stays 0 while scrollY becomes 30, so the page cannot
        // scroll sideways.
        x5.scrollTo(40, 30)
        assertEquals(0, x5.scrollX)
        assertEquals(30, x5.scrollY)
    }

    @Test
    fun pageFollowsTheUsersEnvironment() {
        val main = launchMain()
        val demo = "https://school.example/static/html/xh-editor-demo/index.html"
        // Environments 1, 2 and 4 share the exam URL, while 3 and 0 open the editor demo page on
        // the school host.
        for ((environment, url) in mapOf(1 to "https://exam.example:6443/", 2 to "https://exam.example:6443/",
                4 to "https://exam.example:6443/", 3 to demo, 0 to demo)) {
            publishUser(7, "tok", environment)
            assertEquals(url, main.getUrl())
        }
    }

    @Test
    fun popUpWindowOpensOverThePageAndBackClosesIt() {
        val main = launchMain()
        val root = main.findViewById<FrameLayout>(R.id.root)
        val web = main.findViewById<X5WebView>(R.id.web)
        // The transport goes in message.obj, where onCreateWindow expects it, and the client must
        // place its new view inside it.
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        // A true result reports that a window was made, and the pop-up becomes the root's second
        // child, on top of the page.
        assertTrue(main.InnerWebChromeClient().onCreateWindow(web, false, true, message))
        assertEquals(2, root.childCount)
        assertSame(root.getChildAt(1), (message.obj as com.tencent.smtt.sdk.WebView.WebViewTransport).webView)
        // Back closes the pop-up first and leaves the page's history untouched.
        main.onBackPressed()
        assertEquals(1, root.childCount)
        assertEquals(0, shadowOf(systemWebView(main)).goBackInvocations)
    }

    @Test
    fun fileChooserHandsThePickedOrCapturedPhotoOrNoneToThePage() {
        publishUser(7, "tok", 1)
        // The controller is kept, not just the activity, so the screen can be recreated at the
        // end.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val web = main.findViewById<X5WebView>(R.id.web)
        val received = mutableListOf<Array<Uri>?>()
        // Each call opens a new chooser, checks that an ACTION_CHOOSER was started for a result,
        // and answers it with the given code and data. The callback appends the Uri array, or
        // null, to received.
        fun choose(resultCode: Int, data: Intent?) {
            main.InnerWebChromeClient().onShowFileChooser(web, ValueCallback { received += it }, null)
            val chooser = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(main).receiveResult(chooser, resultCode, data)
        }
        val picked = Uri.parse("content://media/external/images/media/1")
        choose(Activity.RESULT_OK, Intent().setData(picked))
        // A RESULT_OK with no data stands for the camera case, and the page receives the URI of a
        // .jpg file.
        choose(Activity.RESULT_OK, null)
        // A cancelled chooser hands null to the page.
        choose(Activity.RESULT_CANCELED, null)
        // a camera that answers with an Intent without a URI: the photo is at the file asked for
        choose(Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(picked), received[0])
        val captured = received[1]!!.single()
        assertTrue(captured.toString().endsWith(".jpg"))
        // The captured photo's URI is also the data of the last broadcast the app sent.
        assertEquals(captured, shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.last().data)
        assertNull(received[2])
        assertTrue(received[3]!!.single().toString().endsWith(".jpg"))
        // the screen is made anew (turned) while the camera is open: its answer has no page to go to
        main.InnerWebChromeClient().onShowFileChooser(web, ValueCallback { received += it }, null)
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        // recreate makes a new activity instance. The result delivered to that instance must not
        // reach the earlier callback, so received stays at four entries.
        screen.recreate()
        shadowOf(screen.get()).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals(4, received.size)
    }

    @Test
    fun backGoesBackInHistoryThenAsksForASecondPress() {
        val main = launchMain()
        val web = shadowOf(systemWebView(main))
        web.setCanGoBack(true)
        // With history, back goes back once. Without history, back only shows the exit hint and
        // leaves the activity open.
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        main.onBackPressed()
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun downloadsReachTheListener() {
        val main = launchMain()
        shadowOf(systemWebView(main)).downloadListener.onDownloadStart("https://exam.example/a.pdf", "", "", "application/pdf", 1)
        // Here the download is only logged, and the MainActivity log line gives the URL in
        // brackets.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").any { it.msg.contains("url = [https://exam.example/a.pdf]") })
    }
}
