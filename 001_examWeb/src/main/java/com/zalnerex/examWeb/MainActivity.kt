/*
 * Shows the exam web app in one WebView and connects it to the native user store. onCreate
 * configures the view and picks the base URL from the stored user's environment. It then seeds
 * cookies with the user's token and loads the page. Page scripts call back through the "Android"
 * bridge to change orientation, close the activity or read user data; getToken answers only while
 * the page recorded in onPageStarted matches the base URL's origin. Back presses go through a
 * fixed order: detach an attached PDF view, leave full screen, go back in history, and finally
 * exit on a double press.
 */
package com.zalnerex.examWeb

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.DownloadListener
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.xh.xhcore.common.base.XhBaseApplication
import com.zalnerex.provider.core.db.CPVDUserData

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.math.abs
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {

    /**
     * When non-null, onBackPressed removes this view from the root layout instead of navigating.
     */
    private var pdfWebView: WebView? = null
    /**
     * Number of back presses in the current burst; doubleBackClickExit resets it to 1 once presses
     * are more than INTERVAL_TIME apart.
     */
    private var backNum: Int = 0
    private var firstClickTime: Long = 0
    private val INTERVAL_TIME = 1000L
    /**
     * Set by setScreenOrientation; while true, a back press asks the page to leave full screen
     * rather than changing history.
     */
    var fullScreen = false
    var orientation = "PORTRAIT"
    /**
     * Written on the UI thread in onPageStarted and read in getToken, which WebView runs on its
     * own background thread for bridge calls.
     */
    @Volatile
    private var currentPageUrl: String? = null


    companion object {
        private val TAG = MainActivity::class.java.simpleName
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web.webChromeClient = InnerWebChromeClient()
        web.webViewClient = InnerWebViewClient()
        val settings = web.settings
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        //关闭webview中缓存
        settings.setAppCacheEnabled(false)

        //支持插件
        settings.pluginState = WebSettings.PluginState.ON_DEMAND

        settings.savePassword = false
        settings.saveFormData = false

        settings.javaScriptEnabled = true
        //开启 DOM storage API 功能
        settings.domStorageEnabled = true
        //设置缩放
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.setUseWideViewPort(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
        }
        settings.setJavaScriptCanOpenWindowsAutomatically(true) // 允许javascript 打开新窗口
        settings.setSupportMultipleWindows(false) // 是否允许多窗口

        // Exposes this activity's @JavascriptInterface methods to page scripts as window.Android.
        web.addJavascriptInterface(this, "Android")

        val url: String = getUrl()
        // Cookies are set before loadUrl so that the very first request already carries them.
        setCookie(url)
        web.setDownloadListener(PDFDownloadListener(web))
        web.loadUrl(url)

        Log.v(TAG, "loadUrl = $url")

    }

    fun setCookie(url: String) {
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Clears every existing cookie, so only the two set below are sent.
        cookieManager.removeSessionCookie()//移除
        cookieManager.removeAllCookie()

        //设置cookie
        val user = CPVDUserData.getUser(XhBaseApplication.mContext)
        cookieManager.setCookie(url, "isIpad=true")
        // A missing user gives the literal cookie "TOKEN=null".
        cookieManager.setCookie(url, "TOKEN=${user?.accessToken}")

        //当API >= 21时，强制同步cookie
        //刷新生效！！
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Persists the cookies so the WebView sees them on its next request.
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    fun getUrl(): String {
        var url = ""
        // Requires a stored user; the !! throws otherwise. isAppPage calls this method as well, so
        // getToken has the same requirement.
        val user = CPVDUserData.getUser(XhBaseApplication.mContext)!!
        // Environments 1 and 4 share one host and 2 uses another. Any other value uses the
        // examweb.devServer system property, or its default, with "/" appended.
        when(user.environment){
            1, 4 -> {
                url = "https://exam.example"
            }
            2 -> {
                url = "https://exam-test.example"
            }
            else->
                // 开发服务器，可由 examweb.devServer 指向本机
                url = System.getProperty("examweb.devServer", "http://172.27.6.12:5173") + "/"
        }
        return url
    }

    @JavascriptInterface
    fun setScreenOrientation(orientation: String){
        Log.v(TAG,"setScreenOrientation=$orientation")
        // The match is exact and case-sensitive: "PORTRAIT" gives portrait, while anything else,
        // "portrait" included, gives landscape with fullScreen true.
        if(orientation =="PORTRAIT"){
            fullScreen = false
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }else{
            fullScreen = true
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    internal inner class InnerWebChromeClient : WebChromeClient()

    internal inner class InnerWebViewClient : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView?,
            url: String?
        ): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        // 在当前 WebView 中打开链接
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            view?.loadUrl(url)
            return true
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            // Records the URL as the page starts, so getToken checks the page now loading rather
            // than the previous one.
            currentPageUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Log.v(TAG,(System.currentTimeMillis()).toString() + " = " + url)
            CookieManager.getInstance().getCookie(url)
            super.onPageFinished(view, url)
        }

    }

    override fun onBackPressed() {
        // Order matters: a PDF view is closed first, then full screen, then history, and only with
        // no history left does exit begin.
        if (pdfWebView != null) {
            findViewById<FrameLayout>(R.id.root).removeView(pdfWebView)
            pdfWebView = null
            return
        }
        if (web.canGoBack()) {
            if(fullScreen){
                // In full screen the press only runs the page's jsCancelFullScreen; history and
                // orientation are left unchanged.
                web.loadUrl("javascript:jsCancelFullScreen()")
            }else{
                // Restores portrait before stepping back in history.
                setScreenOrientation("PORTRAIT")
                web.goBack()
            }
        } else {
            doubleBackClickExit()
        }
    }

    /**
     * Two presses within INTERVAL_TIME exit. For example, a press at t=0 gives backNum 1 and shows
     * a toast, and a press at t=600 gives 2 and exits. A second press at t=1500 instead resets the
     * count to 1 and shows the toast again. abs keeps a clock that moves backwards from counting
     * as a quick press.
     */
    fun doubleBackClickExit() {
        backNum++
        if (abs(System.currentTimeMillis() - firstClickTime) > INTERVAL_TIME) {
            backNum = 1
        }
        firstClickTime = System.currentTimeMillis()
        if (backNum == 1) {
            Toast.makeText(this, "再点一次返回按钮，退出应用", Toast.LENGTH_SHORT).show()
        } else if (backNum == 2) {
            finish()
            // Ends the whole process, not just this activity.
            exitProcess(0)
        }
    }

    override fun onDestroy() {
        if (web != null) {
            web.removeAllViews()
            web.destroy()
        }
        super.onDestroy()
    }

    @JavascriptInterface
    fun doFinish(){
        Log.v(TAG,"doFinish")
        finish()
    }

    @JavascriptInterface
    fun getUserId_2():Long{
        val user = CPVDUserData.getUser(this)
        Log.v(TAG,"userId="+user!!.userId.toString())
        return user.userId
    }

    @JavascriptInterface
    fun getToken():String{
        val user = CPVDUserData.getUser(this)
        Log.v(TAG,"accessToken requested")
        if (!isAppPage(currentPageUrl)) {
            Log.v(TAG,"accessToken not available for this page")
            return ""
        }
        return user!!.accessToken
    }

    private fun isAppPage(url: String?): Boolean {
        if (url == null) return false
        val page = Uri.parse(url)
        val base = Uri.parse(getUrl())
        return page.scheme.equals(base.scheme, ignoreCase = true) &&
                page.host.equals(base.host, ignoreCase = true) &&
                page.port == base.port
    }


    internal inner class PDFWebViewClient : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }

    }

    internal inner class PDFDownloadListener(private val webView: WebView) :
        DownloadListener {
        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            Log.i(
                TAG, "onDownloadStart() >>>\n" +
                        " url = [" + url + "],\n" +
                        " userAgent = [" + userAgent + "],\n" +
                        " contentDisposition = [" + contentDisposition + "],\n" +
                        " mimetype = [" + mimetype + "],\n" +
                        " contentLength = [" + contentLength + "]"
            )
            // Hands every download URL to the system as ACTION_VIEW; startActivity throws
            // ActivityNotFoundException if no app can handle it.
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }

}
