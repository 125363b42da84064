/*
 * Sets up the application: on start it prepares the Tencent X5 web engine with logging callbacks,
 * and it supplies the base application's configuration. getAppConfig builds a micro-server map
 * whose single URL, keyed by PUBLISH_KEY, depends on the stored user's environment. clearCookie
 * empties the X5 cookie store and saves the change in the way the running Android version needs.
 */
package com.zalnerex.examWeb

import android.os.Build
import android.util.Log
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.xh.xhcore.common.base.XhBaseApplication
import com.xh.xhcore.common.config.BaseXHAppConfig
import com.xh.xhcore.common.config.IXHAppConfig
import com.zalnerex.provider.core.db.CPVDUserData

class App : XhBaseApplication() {

    companion object {
        const val PUBLISH_KEY = "SA107018" //正式

        /**
         * The cast throws if XhBaseApplication.mContext is not an App instance.
         */
        fun getXHApplication(): App {
            return XhBaseApplication.mContext as App
        }
    }

    override fun onCreate() {
        super.onCreate()
        //腾讯X5浏览器
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5Core: Boolean) {
                // x5内核初始化完成的回调，为true表示x5内核加载成功
                Log.v("App", "内核预初始化结束$isX5Core")
            }

            override fun onCoreInitFinished() {
                Log.v("App", "X5加载内核完成")
            }
        })
        // Download and install results are only logged, and no error code triggers any other
        // action.
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(errorCode: Int) {
                Log.d("APP", "=========load$errorCode")
            }

            override fun onInstallFinish(errorCode: Int) {
                Log.d("APP", "=========onInstallFinish$errorCode")
            }

            override fun onDownloadProgress(progress: Int) {
                Log.d("APP", "=========onDownloadProgress$progress")
            }
        })
    }


    /**
     * Reads and writes the static XhBaseApplication.sUserId, so all code using that field sees the
     * same value.
     */
    override var m: String
        get() = XhBaseApplication.sUserId
        set(value) {
            XhBaseApplication.sUserId = value
        }
    override val c: String
        get() = "1500" // 版本编码

    override fun getAppConfig(): BaseXHAppConfig {
        return object : BaseXHAppConfig() {
            override fun getMicroServerVersion(): IXHAppConfig.MicroServerVersion {
                return IXHAppConfig.MicroServerVersion.VERSION2
            }


            override fun getMicroServerDefaultMap(): Map<String, String> {
                return object : HashMap<String, String>(1) {
                    init {
                        // A stored user must exist, since !! throws when getUser returns null.
                        val user = CPVDUserData.getUser(mContext)!!
                        // Example: environment 4 gives the staging URL, 2 or 3 the test URL, and 1
                        // or any other value the production URL.
                        when (user.environment) {
                            1 -> put(PUBLISH_KEY, "https://school.example")//生产环境
                            2 -> put(PUBLISH_KEY, "http://test.example/wp")
                            3 -> put(PUBLISH_KEY, "http://test.example/wp")
                            4 -> put(PUBLISH_KEY, "https://school-staging.example")//预发环境
                            else -> put(PUBLISH_KEY, "https://school.example")
                        }
                    }
                }
            }

            override fun isAppBuildTypeDebug(): Boolean {
                return false
            }

            /**
             * 关闭ButterKnife自动bind工作
             */
            override fun getAutoBindUnbindButterKnife(): Boolean {
                return false
            }

            override fun getAppId(): String {
                return "CA002001"
            }
        }
    }


    fun clearCookie() {
        // createInstance runs first so that CookieSyncManager.getInstance() in the older-API
        // branch has an instance to return.
        CookieSyncManager.createInstance(getXHApplication())
        val cookieManager = CookieManager.getInstance()
        // Both branches remove session cookies and then all cookies. From API 21, flush() saves
        // the change, and older versions use sync() instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //清除Cookie
            cookieManager.removeSessionCookies(null)
            cookieManager.removeAllCookie()
            //高版本需要同步的方法
            cookieManager.flush()
        } else {
            cookieManager.removeSessionCookies(null)
            cookieManager.removeAllCookie()
            CookieSyncManager.getInstance().sync()
        }
    }


    override fun initRootUrlMap() {

    }

    override val s: String
        get() = ""

    override fun isNeedInitLogManager(): Boolean {
        return false
    }
}
