/*
 * Shows one web page in a full-screen WebView, picking the address from the stored user's
 * environment code and planting that user's access token as a cookie before the first request.
 * onCreate wires the clients, settings, a script bridge and a download listener, then calls
 * getUrl, setCookie and loadUrl in that order. A page that opens a new window gets a second
 * WebView stacked on the root layout and held in pdfWebView. Back presses close that second view
 * first and only then walk the main page's history. Downloads from either view are passed to
 * another app through an ACTION_VIEW intent.
 */
package com.zalnerex.examWeb

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.util.Log
import android.view.View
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

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

import com.xh.xhcore.common.base.XhBaseApplication
import com.zalnerex.examWeb.util.WebViewMod
import com.zalnerex.provider.core.db.CPVDUserData

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

    companion object{
        private val TAG =  MainActivity::class.java.simpleName
    }

    // Non-null only while a window made by onCreateWindow sits over the main page; onBackPressed
    // checks it to decide whether back closes that window or navigates.
    private var pdfWebView: WebView? = null

    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(Build.VERSION_CODES.M)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        web.webChromeClient=InnerWebChromeClient()
        web.webViewClient=InnerWebViewClient()

        web.settings.apply {

            setAppCacheEnabled(false)
            pluginState = WebSettings.PluginState.ON_DEMAND
            setSavePassword(false)
            setSaveFormData(false)

            javaScriptEnabled=true
            domStorageEnabled = true
            setSupportZoom(true)
            builtInZoomControls = true
            useWideViewPort = true
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){
                mixedContentMode= WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }

            // Lets page script call window.open without a user gesture.
            javaScriptCanOpenWindowsAutomatically=true
            setSupportMultipleWindows(false)
        }

        // Exposes this activity's @JavascriptInterface methods, here getUserId_2, to page script
        // as the global object xhBrowserJava.
        web.addJavascriptInterface(this,"xhBrowserJava")
        web.setOnScrollChangeListener(object : View.OnScrollChangeListener{
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                Log.v(TAG,"scrollX = $scrollX , scrollY = $scrollY , oldScrollX = $oldScrollX,oldScrollY = $oldScrollY ")
                // Keeps the page pinned horizontally
                web.scrollX=0
            }
        })

            var url=getUrl()
        // The cookies must be stored before loadUrl so the very first request already carries the
        // token.
        setCookie(url)
        web.setDownloadListener(PDFDownloadListener(web))
        web.loadUrl(url)
        Log.v(TAG,"loadUrl = $url")
    }

    /**
     * 设置Cookie 用来保证webview能保持用户登录状态。
     * */
    fun setCookie(url:String){
        // All stored cookies are wiped first, so only the two set below exist afterwards; with no
        // stored user the second cookie becomes TOKEN=null, since Kotlin string concatenation
        // prints a null value as the text null.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        val user = CPVDUserData.getUser(XhBaseApplication.mContext)
        cookieManager.setCookie(url, "isIpad=true")
        cookieManager.setCookie(url, "TOKEN=" + user?.getAccessToken())
        // flush persists the cookies on API 21 and up; older releases need CookieSyncManager
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    // The stored user must exist or the !! throws. Environment 2 gives the first host, and 1 or 4
    // both give the second. Any other code, such as 3, gives the examweb.devServer system
    // property, or its default, followed by the same route.
    fun getUrl(): String{
        var baseUrl: String
        var user = CPVDUserData.getUser(XhBaseApplication.mContext)
        when (user!!.getEnvironment()) {
            2 -> {
                baseUrl = "https://homework-test.example/static/html/resource/index.html#/app/homework/cloud/wrongQuestionBook?refresh=1"
            }
            1, 4 -> baseUrl = "https://homework.example/static/html/resource/index.html#/app/homework/cloud/wrongQuestionBook?refresh=1"
            // 开发服务器，可由 examweb.devServer 指向本机
            else -> baseUrl = System.getProperty("examweb.devServer", "http://192.168.40.146:8080") + "/#/app/homework/cloud/wrongQuestionBook?refresh=1"
        }
         return  baseUrl
    }


    // Closing the extra window destroys it and clears the field, so the next back press reaches
    // the main page's history. Only when that history is empty does the activity finish and the
    // process end.
    override fun onBackPressed() {
        if(pdfWebView!=null){
            (findViewById<FrameLayout>(R.id.root)).removeView(pdfWebView)
            pdfWebView!!.destroy()
            pdfWebView=null
            return
        }
        if (!web.canGoBack()){
            finish()
            System.exit(0)
        }else{
           web.goBack()
        }
    }

    override fun onDestroy() {
        if (null != web) {
            web.removeAllViews()
            web.destroy()
        }
        super.onDestroy()

    }
    // Page script calls this on a WebView background thread, not the main thread; it throws if no
    // user is stored because of the !!.
    @JavascriptInterface
    fun getUserId_2(): Long {
        var user = CPVDUserData.getUser(this)
        Log.v(TAG,"${user!!.userId}")
        return user.userId
    }

    // Apart from logging the finish time and url in onPageFinished, every override keeps the
    // default WebViewClient behaviour.
    inner class InnerWebViewClient:WebViewClient(){
        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }


        override fun onPageFinished(view: WebView?, url: String?) {
            Log.v(TAG,"${System.currentTimeMillis()} = $url")
            CookieManager.getInstance().getCookie(url)
            super.onPageFinished(view, url)
        }
    }

    inner class InnerWebChromeClient:WebChromeClient(){
        @SuppressLint("SetJavaScriptEnabled")
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            Log.i(TAG,"onCreateWindow()!")
            var url = resultMsg?.data?.getString("url")
            Log.i(TAG,"url = $url")

            var webView= WebView(view?.context)
            webView.settings.javaScriptEnabled=true
            // Sharing this client means a window opened from the new view comes back here and
            // overwrites pdfWebView.
            webView.webChromeClient = this
            webView.webViewClient= PDFWebViewClient()
            webView.setDownloadListener(PDFDownloadListener(webView))

            (findViewById<FrameLayout>(R.id.root)).addView(webView)
            pdfWebView=webView
            if (resultMsg != null) {
                if (resultMsg.obj == null) {

                } else {
                    val out = resultMsg.obj as WebView.WebViewTransport
                    out.webView = webView
                    resultMsg.sendToTarget()
                }
            }
            return true
        }
    }

    inner class PDFWebViewClient : WebViewClient(){
       override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    // Rather than downloading in the app, each download url goes to whichever activity handles
    // ACTION_VIEW for it; if none does, startActivity throws ActivityNotFoundException.
    inner class PDFDownloadListener(private val webView: WebView):DownloadListener{

        override fun onDownloadStart(
            url: String?,
            userAgent: String?,
            contentDisposition: String?,
            mimetype: String?,
            contentLength: Long
        ) {
            Log.i(TAG,"onDownloadStart() >>>\n url = [$url],\n userAgent = [$userAgent],\n contentDisposition = [$contentDisposition],\n mimetype = [$mimetype],\n contentLength = [$contentLength]")
            var uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }
    }
}
