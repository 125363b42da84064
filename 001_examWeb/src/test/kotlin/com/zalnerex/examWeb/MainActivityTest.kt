/*
 * Robolectric tests of MainActivity in which each test launches the screen through launchMain
 * (user 7, token "tok", environment 1) and then inspects the system WebView that systemWebView
 * returns. They check the loaded URL and cookies, the JavaScript bridge registered as "Android",
 * the back key and downloads. pageFollowsTheUsersEnvironment republishes the user and calls getUrl
 * again on the same screen, so the URL must follow the provider's current row rather than being
 * fixed at launch. The examweb.devServer system property would otherwise stay set for later tests
 * in the same JVM, which is why clearDevServer removes it after each test.
 */
package com.zalnerex.examWeb

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : X5StoppedAfterEachTest() {

    @After
    fun clearDevServer() {
        System.clearProperty("examweb.devServer")
    }

    @Test
    fun pageOpensWithTheUsersCookiesAndKeepsLinksInside() {
        val main = launchMain()
        val web = systemWebView(main)
        assertEquals("https://exam.example", web.url)
        // Both cookies are expected for the page's URL, with isIpad first, joined in
        // CookieManager's usual "name=value; name=value" form.
        assertEquals("isIpad=true; TOKEN=tok", CookieManager.getInstance().getCookie(web.url))
        assertTrue(web.settings.javaScriptEnabled)
        // A true result means the client handled the link itself, and the next assertion shows the
        // link was loaded in this same WebView.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://exam.example/paper"))
        assertEquals("https://exam.example/paper", web.url)
    }

    @Test
    fun pageFollowsTheUsersEnvironment() {
        val main = launchMain()
        // The property is set after launch, so getUrl must read it on each call for environments 3
        // and 0 to reach it.
        System.setProperty("examweb.devServer", "http://127.0.0.1:5173")
        for ((environment, url) in mapOf(1 to "https://exam.example", 4 to "https://exam.example",
                2 to "https://exam-test.example", 3 to "http://127.0.0.1:5173/", 0 to "http://127.0.0.1:5173/")) {
            publishUser(7, "tok", environment)
            assertEquals(url, main.getUrl())
        }
    }

    @Test
    fun bridgeTurnsTheScreenFinishesAndTellsTheUser() {
        val main = launchMain()
        // The object registered under "Android" is the activity itself, so the page's calls can be
        // made directly on it.
        val bridge = shadowOf(systemWebView(main)).getJavascriptInterface("Android") as MainActivity
        bridge.setScreenOrientation("LANDSCAPE")
        // LANDSCAPE sets fullScreen and PORTRAIT clears it, and the back-key test below relies on
        // this flag.
        assertTrue(main.fullScreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.requestedOrientation)
        bridge.setScreenOrientation("PORTRAIT")
        assertFalse(main.fullScreen)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        assertEquals(7L, bridge.getUserId_2())
        bridge.doFinish()
        assertTrue(main.isFinishing)
    }

    @Test
    fun tokenGoesOnlyToTheAppsOwnPages() {
        val main = launchMain()
        val web = systemWebView(main)
        assertEquals("", main.getToken())
        // The token is given only for an https URL on exam.example's default port, and the host
        // comparison ignores case. A plain http URL, port 8443 or another host each give an empty
        // string.
        for ((page, token) in listOf("https://exam.example/paper?id=1" to "tok", "HTTPS://EXAM.example/" to "tok",
                "http://exam.example/" to "", "https://exam.example:8443/" to "", "https://other.example/" to "")) {
            shadowOf(web).webViewClient.onPageStarted(web, page, null)
            // The page URL is the failure message, so a failed check names the case that failed.
            assertEquals(page, token, main.getToken())
        }
    }

    @Test
    fun backLeavesFullScreenOrGoesBackThenAsksForASecondPress() {
        val main = launchMain()
        val web = shadowOf(systemWebView(main))
        web.setCanGoBack(true)
        // Landscape sets fullScreen, so the first back press asks the page to leave full screen
        // instead of going back in history.
        main.setScreenOrientation("LANDSCAPE")
        main.onBackPressed()
        assertEquals("javascript:jsCancelFullScreen()", web.lastLoadedUrl)
        assertEquals(0, web.goBackInvocations)
        // Once fullScreen is cleared, back reaches history, and going back also restores portrait
        // orientation.
        main.fullScreen = false
        main.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        // With no history left, back only shows the exit hint toast and keeps the activity open,
        // waiting for a second press.
        web.setCanGoBack(false)
        main.onBackPressed()
        assertEquals("再点一次返回按钮，退出应用", ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
    }

    @Test
    fun downloadsOpenInAViewer() {
        val main = launchMain()
        // Only the URL and the MIME type are filled in. The activity is expected to hand the URL
        // to an ACTION_VIEW intent.
        shadowOf(systemWebView(main)).downloadListener.onDownloadStart("http://exam.example/a.pdf", "", "", "application/pdf", 1)
        val viewer = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(Uri.parse("http://exam.example/a.pdf"), viewer.data)
    }
}
