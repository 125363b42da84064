/*
 * Robolectric tests of WelcomeActivity, which the platform app starts with a "usid" extra. With
 * the extra, the screen shows the version label, stores the id in XhBaseApplication.sUserId,
 * starts MainActivity and finishes. Without it, a dialog asks the user to sign in from the
 * platform, and its button closes the screen. One test waits for the X5 availability check to log
 * its result and send a crash report.
 */
package com.zalnerex.examWeb

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import com.xh.xhcore.common.base.XhBaseApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest : X5StoppedAfterEachTest() {

    @Test
    fun userFromThePlatformIsKeptAndTheMainPageOpened() {
        publishUser(7, "tok", 1)
        val welcome = launchWelcome("7")
        assertEquals("版本号：v1.0.1.20230612", welcome.findViewById<TextView>(R.id.version_name_tv).text.toString())
        assertEquals("7", XhBaseApplication.sUserId)
        assertEquals(MainActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        assertTrue(welcome.isFinishing)
    }

    @Test
    fun x5CheckReportsToBuglyWhenX5CannotLoad() {
        publishUser(7, "tok", 1)
        launchWelcome("7")
        // the check runs in the background, then reports on the main thread
        for (i in 1..100) {
            if (ShadowLog.getLogsForTag("CrashReport").isNotEmpty()) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // X5 cannot load under Robolectric, so the check logs false and then logs the send
        // message.
        assertTrue(ShadowLog.getLogsForTag("WelcomeActivity").any { it.msg == "x5是否可用 --false" })
        assertTrue(ShadowLog.getLogsForTag("WelcomeActivity").any { it.msg == "发送异常" })
        assertTrue(ShadowLog.getLogsForTag("CrashReport").isNotEmpty())
    }

    @Test
    fun withoutUsidADialogAsksToSignInFromThePlatformAndItsButtonCloses() {
        val welcome = launchWelcome(null)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("请从平台登录", shadowOf(dialog).message.toString())
        // Without a usid, MainActivity is never started.
        assertNull(shadowOf(welcome).nextStartedActivity)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The click's effects run on the main looper, so the looper is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(welcome.isFinishing)
    }
}
