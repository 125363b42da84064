// Stand-in for the maker's core library application (not served): keeps the application
// and the user id for the whole process, and names what an app configures.
package com.xh.xhcore.common.base

import android.app.Application
import android.content.Context
import com.xh.xhcore.common.config.BaseXHAppConfig

abstract class XhBaseApplication : Application() {

    companion object {
        lateinit var mContext: Context
        var sUserId: String = ""
    }

    /** The signed-in user's id. */
    abstract var m: String

    /** The app's version code. */
    abstract val c: String

    abstract val s: String

    abstract fun getAppConfig(): BaseXHAppConfig

    abstract fun initRootUrlMap()

    abstract fun isNeedInitLogManager(): Boolean

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }
}
