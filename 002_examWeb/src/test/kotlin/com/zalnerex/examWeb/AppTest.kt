/*
 * Robolectric tests of the App application class. App registers itself as the core library's
 * context and initialises X5. It also serves a micro-server map chosen by the user's environment,
 * shares the user id with XhBaseApplication and clears X5's cookies. The app property reads the
 * running Application on every access, so it is always the instance Robolectric created for the
 * current test.
 */
package com.zalnerex.examWeb

import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.QbSdk
import com.xh.xhcore.common.base.XhBaseApplication
import com.xh.xhcore.common.config.IXHAppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppTest : X5StoppedAfterEachTest() {

    private val app get() = RuntimeEnvironment.getApplication() as App

    @Test
    fun startKeepsTheCoreContextAndSetsUpX5() {
        assertSame(app, XhBaseApplication.mContext)
        assertSame(app, App.getXHApplication())
        assertTrue(QbSdk.getIsInitX5Environment())
    }

    @Test
    fun configServesTheServerOfTheUsersEnvironment() {
        // Until a user is published, reading the map throws NullPointerException.
        assertThrows(NullPointerException::class.java) { app.getAppConfig().getMicroServerDefaultMap() }
        // Each environment maps the single key SA107018 to one server root. Environments 2 and 3
        // share the test root, and 0 gets the same production root as 1.
        val servers = mapOf(1 to "https://school.example", 2 to "http://test.example/wp", 3 to "http://test.example/wp",
            4 to "https://school-staging.example", 0 to "https://school.example")
        for ((environment, server) in servers) {
            publishUser(7, "tok", environment)
            assertEquals(mapOf("SA107018" to server), app.getAppConfig().getMicroServerDefaultMap())
        }
        val config = app.getAppConfig()
        assertEquals("CA002001", config.getAppId())
        assertEquals(IXHAppConfig.MicroServerVersion.VERSION2, config.getMicroServerVersion())
        assertFalse(config.isAppBuildTypeDebug())
        assertFalse(config.getAutoBindUnbindButterKnife())
        assertEquals("1500", app.c)
        assertEquals("", app.s)
        assertFalse(app.isNeedInitLogManager())
    }

    @Test
    fun userIdIsTheCoreLibrarysShared() {
        // m is not a separate field. Writing it sets XhBaseApplication.sUserId, and reading it
        // returns that value, as the checks in both directions show.
        app.m = "42"
        assertEquals("42", XhBaseApplication.sUserId)
        XhBaseApplication.sUserId = "43"
        assertEquals("43", app.m)
    }

    @Test
    fun clearCookieRemovesTheCookies() {
        // This uses X5's CookieManager, not android.webkit's, so clearCookie is checked against
        // X5's own store.
        CookieManager.getInstance().setCookie("https://exam.example:6443/", "TOKEN=tok")
        app.clearCookie()
        assertNull(CookieManager.getInstance().getCookie("https://exam.example:6443/"))
    }
}
