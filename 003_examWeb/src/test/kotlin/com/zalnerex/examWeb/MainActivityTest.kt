/*
 * Robolectric tests of a MainActivity whose layout web is a WebViewMod. The page opens the
 * wrong-question-book route of the homework site, carries the user's cookies and the
 * "xhBrowserJava" bridge, and cannot scroll sideways. Pop-ups open over the page, and downloads go
 * to a viewer. The book route is appended to whichever host the user's environment selects. The
 * devServer property that one test sets is cleared after every test.
 */
package com.zalnerex.examWeb

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.zalnerex.examWeb.util.WebViewMod
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : X5StoppedAfterEachTest() {

    /**
     * This is a path plus a hash route. With the dev server, only the part from "#" onward is
     * kept, as the dev expectation below shows.
     */
    private val book = "/static/html/resource/index.html#/app/homework/cloud/wrongQuestionBook?refresh=1"

    @After
    fun clearDevServer() {
        System.clearProperty("examweb.devServer")
    }

    @Test
    fun welcomeOfTheUserFromThePlatformOpensThisPage() {
        publishUser(7, "tok", 1)
        val welcome = launchWelcome("7")
        val next = shadowOf(welcome).nextStartedActivity
        // MainActivity is built from the very intent WelcomeActivity sent, so any extras it
        // carries reach the page as they would in use.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("https://homework.example$book", main.findViewById<WebViewMod>(R.id.web).url)
    }

    @Test
    fun pageOpensWithTheUsersCookiesAndBridgeAndStaysPinned() {
        val main = launchMain()
        val web = main.findViewById<WebViewMod>(R.id.web)
        assertEquals("isIpad=true; TOKEN=tok", CookieManager.getInstance().getCookie(web.url))
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals(7L, (shadowOf(web).getJavascriptInterface("xhBrowserJava") as MainActivity).getUserId_2())
        web.scrollTo(40, 30)
        assertEquals(0, web.scrollX)
        assertEquals(30, web.scrollY)
    }

    @Test
    fun pageFollowsTheUsersEnvironment() {
        val main = launchMain()
        System.setProperty("examweb.devServer", "http://127.0.0.1:8080")
        val dev = "http://127.0.0.1:8080/#/app/homework/cloud/wrongQuestionBook?refresh=1"
        // Environments 1 and 4 use the production host, 2 uses the test host, and 3 and 0 use the
        // dev server.
        for ((environment, url) in mapOf(1 to "https://homework.example$book", 4 to "https://homework.example$book",
                2 to "https://homework-test.example$book", 3 to dev, 0 to dev)) {
            publishUser(7, "tok", environment)
            assertEquals(url, main.getUrl())
        }
    }

    @Test
    fun popUpWindowOpensOverThePageAndBackClosesItThenGoesBack() {
        val main = launchMain()
        val root = main.findViewById<FrameLayout>(R.id.root)
        val web = main.findViewById<WebViewMod>(R.id.web)
        val message = Message.obtain(Handler(Looper.getMainLooper())).apply { obj = web.WebViewTransport() }
        // The chrome client is taken from the WebView's shadow, so the test exercises the client
        // actually installed on the page.
        assertTrue(shadowOf(web).webChromeClient.onCreateWindow(web, false, true, message))
        assertEquals(2, root.childCount)
        val popUp = root.getChildAt(1) as WebView
        assertSame(popUp, (message.obj as WebView.WebViewTransport).webView)
        assertTrue(popUp.settings.javaScriptEnabled)
        // The first back press closes the pop-up without going back. Once history exists, the next
        // press goes back once.
        main.onBackPressed()
        assertEquals(1, root.childCount)
        assertEquals(0, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
    }

    @Test
    fun downloadsOpenInAViewer() {
        val main = launchMain()
        // The ACTION_VIEW intent is expected to carry the download URL as its data.
        shadowOf(main.findViewById<WebView>(R.id.web)).downloadListener.onDownloadStart("https://homework.example/a.pdf", "", "", "application/pdf", 1)
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.parse("https://homework.example/a.pdf"), viewer.data)
    }
}
