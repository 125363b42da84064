// Stand-in for the maker's core library app configuration (not served).
package com.xh.xhcore.common.config

interface IXHAppConfig {

    enum class MicroServerVersion { VERSION2 }

    fun getMicroServerVersion(): MicroServerVersion

    /** The micro server root URL for each key. */
    fun getMicroServerDefaultMap(): Map<String, String>

    fun isAppBuildTypeDebug(): Boolean

    fun getAutoBindUnbindButterKnife(): Boolean

    fun getAppId(): String
}

abstract class BaseXHAppConfig : IXHAppConfig
