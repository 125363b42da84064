/*
 * Hosts one WebView that loads an exam page chosen from the stored user's environment, after
 * seeding cookies for that address. Page script can call getUserId_2 through the bridge named
 * "xhBrowserJava". The page can also open one extra window, which is stacked over the main view
 * and closed by Back. A file request from the page starts an image chooser, and the chosen image
 * comes back through onActivityResult to the callback the page supplied. Back first closes the
 * extra window, then walks history, and exits only on two presses within 2000 ms.
 */
package com.zalnerex.examWeb

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Message
import android.provider.MediaStore
import android.text.format.DateFormat
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.xh.xhcore.common.base.XhBaseApplication
import com.zalnerex.provider.core.db.CPVDUserData

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.util.Calendar
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity() {

    companion object {
        private val TAG: String = MainActivity::class.java.simpleName
    }

    private var mUploadCallbackBelow: ValueCallback<Uri>? = null
    /**
     * Holds the page's callback from onShowFileChooser until chooseAbove answers it. It is cleared
     * after each answer so the page gets one value per request.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Request code that routes the chooser result in onActivityResult to chooseAbove.
     */
    private val REQUEST_CODE = 999
    /**
     * File URI the camera is asked to write into. takePhoto sets it, and chooseAbove returns it
     * when the result Intent carries no data URI.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // 多个配置参数，以 Map 作为组装
        val map: MutableMap<String, Any> = HashMap()
        map.put("use_speedy_classloader", true)
        map.put("use_dexloader_service", true)
        QbSdk.initTbsSettings(map)
        QbSdk.setDownloadWithoutWifi(true)
        web.setWebChromeClient(InnerWebChromeClient())
        web.setWebViewClient(InnerWebViewClient())

        val settings = web.getSettings()
        settings.setAppCacheEnabled(false)//关闭Web缓存
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND)
        settings.setSavePassword(false)//禁止保存密码
        settings.setSaveFormData(false)//禁止保存表单格式

        //是否允许执行js，默认为false。设置true时，会提示可能存在安全隐患
        settings.setJavaScriptEnabled(true)
        settings.setDomStorageEnabled(true) // 使用localStorage则必须打开
        settings.setSupportZoom(true)
        settings.setBuiltInZoomControls(true)
        settings.setUseWideViewPort(true)
        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setSupportMultipleWindows(false)
        // Exposes this activity's methods that carry @JavascriptInterface, here only getUserId_2,
        // to page script under this name.
        web.addJavascriptInterface(this@MainActivity, "xhBrowserJava")
        web.setOnScrollChangeListener(object : View.OnScrollChangeListener{
            override fun onScrollChange(v: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                Log.v(TAG,"scrollX = $scrollX , scrollY = $scrollY , oldScrollX = $oldScrollX,oldScrollY = $oldScrollY ")
                // Forces horizontal scroll back to 0 on every scroll change, so the page can only
                // move vertically.
                web.setScrollX(0)
            }
        })
        val url = getUrl()
        // Cookies are written before loadUrl so that the first request already carries them.
        setCookie(url)
        web.setDownloadListener(PDFDownloadListener(web))
        web.loadUrl(url)
        Log.v(TAG, "loadUrl = $url")
        Log.v(TAG, " web.x5WebViewExtension= ${web.getX5WebViewExtension()}")
        Log.v(TAG, " web.getTbsVersion= ${QbSdk.getTbsVersion(this)}")


    }

    /**
     * Clears every stored cookie, then sets isIpad=true and TOKEN for the given URL. With no
     * stored user, the string concatenation produces "TOKEN=null".
     */
    fun setCookie(url: String) {
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.removeSessionCookie() // 移除
        cookieManager.removeAllCookie() // 移除
        var user = CPVDUserData.getUser(XhBaseApplication.mContext)
        cookieManager.setCookie(url, "isIpad=" + true)
        cookieManager.setCookie(url, "TOKEN=" + user?.accessToken)
        //同步 cookie
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) cookieManager.flush() else CookieSyncManager.getInstance().sync()
    }

    fun getUrl(): String {
        // Needs a stored user, because the !! throws otherwise. Environments 1, 2 and 4 all return
        // the same address, and any other value, such as 3, falls to else.
        var user = CPVDUserData.getUser(XhBaseApplication.mContext)!!
        return when (user.environment) {
            1 -> "https://exam.example:6443/"
            2 -> "https://exam.example:6443/"
            4 -> "https://exam.example:6443/"
            else -> "https://school.example/static/html/xh-editor-demo/index.html"
        }

    }

    /**
     * Keeps default loading behaviour and only logs a timestamp with the URL when a page finishes.
     */
    inner class InnerWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }

        override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
            return super.shouldInterceptRequest(view, url)
        }

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            Log.v(TAG, "${System.currentTimeMillis()} = $url")
            CookieManager.getInstance().getCookie(url)
            super.onPageFinished(view, url)
        }
    }

    inner class InnerWebChromeClient : WebChromeClient() {
        /**
         * Builds a new WebView with JavaScript on and this same chrome client, then adds it on top
         * of the root layout. It is recorded in pdfWebView so Back can remove it. The view is
         * handed to the engine through the WebViewTransport in resultMsg, and sendToTarget
         * completes that handoff. Returning true reports that a window was created.
         */
        override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            Log.i(TAG, "onCreateWindow()!")
            val url: String? = resultMsg?.getData()?.getString("url")
            Log.i(TAG, "url = $url")
            val webView = WebView(view?.getContext())
            val settings = webView.getSettings()
            settings.setJavaScriptEnabled(true)
            webView.setWebChromeClient(this)
            webView.setWebViewClient(PDFWebViewClient())
            findViewById<FrameLayout>(R.id.root).addView(webView)
            pdfWebView = webView
            resultMsg?.apply {
                obj?.apply {
                    (this as WebView.WebViewTransport).setWebView(webView)
                    sendToTarget()
                }
            }

            return true
        }

        /**
         * Returning true commits the app to calling onReceiveValue later, which chooseAbove does.
         * fileChooserParams is not consulted, so every request opens the image chooser.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            Log.e("FileChooser", "运行方法 onShowFileChooser")
            mUploadCallbackAboveL = filePathCallback
            takePhoto()
            return true;
        }
    }

    /**
     * The window created in onCreateWindow; it is non-null while that window is shown.
     */
    private var pdfWebView: WebView? = null
    /**
     * Time of the last Back press at the history root. Starting at 0 makes the first such press
     * show the toast.
     */
    private var firstTime: Long = 0;
    override fun onBackPressed() {
        // The extra window is closed before history is considered, and it is destroyed to release
        // it.
        if (pdfWebView != null) {
            findViewById<FrameLayout>(R.id.root).removeView(pdfWebView)
            pdfWebView!!.destroy()
            pdfWebView = null
            return
        }
        if (web.canGoBack()) {
            web.goBack();
        } else {
            var secondTime: Long = System.currentTimeMillis();
            // Presses at t and t+1500 ms exit. A press at t+2500 instead shows the toast again and
            // restarts the interval from t+2500.
            if (secondTime - firstTime <= 2000) {
                finish();
                System.exit(0);
            } else {
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                firstTime = secondTime;
            }
        }

    }

    override fun onDestroy() {
        if (web != null) {
            // Child views are removed and the WebView destroyed before super.onDestroy.
            web.removeAllViews();
            web.destroy();
        }
        super.onDestroy()
    }

    /**
     * Client for the extra window, using default behaviour only.
     */
    inner class PDFWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    /**
     * Only logs the download request's details; nothing is fetched.
     */
    inner class PDFDownloadListener(private val webView: WebView) : DownloadListener {

        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            Log.i(TAG, "onDownloadStart() >>>\n" +
                    " url = [" + url + "],\n" +
                    " userAgent = [" + userAgent + "],\n" +
                    " contentDisposition = [" + contentDisposition + "],\n" +
                    " mimetype = [" + mimetype + "],\n" +
                    " contentLength = [" + contentLength + "]")
        }
    }

    /**
     * 获取user_id对外接口
     */
    @JavascriptInterface
    fun getUserId_2(): Long {
        // Called from page script, on the bridge's own thread rather than the main thread. It
        // throws if no user is stored.
        var user = CPVDUserData.getUser(this)!!
        Log.v(TAG, "${user.userId}")
        return user.userId;
    }


    /**
     * 拍照
     */
    private fun takePhoto() {
        // The target lies under external storage Pictures and is named IMG_yyyyMMdd_HHmmss.jpg, so
        // two calls in the same second share one file name.
        val path = (Environment.getExternalStorageDirectory().toString() + File.separator
                + Environment.DIRECTORY_PICTURES + File.separator)
        val fileName = "IMG_" + DateFormat.format("yyyyMMdd_HHmmss", Calendar.getInstance(
                Locale.CHINA))
                .toString() + ".jpg"
        imageUri = Uri.fromFile(File(path + fileName))
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        val pickIntent = Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val chooserIntent = Intent.createChooser(pickIntent, "Image Chooser")
        // The gallery pick is the chooser's main target, and the camera capture is added as an
        // extra initial option, so the user sees both.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
        startActivityForResult(chooserIntent, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int,
                                  data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with any other request code are ignored.
        when (requestCode) {
            REQUEST_CODE -> chooseAbove(resultCode, data)
        }
    }

    /**
     * 将选择或拍摄的图片回传给网页
     */
    private fun chooseAbove(resultCode: Int, data: Intent?) {
        // Any result code other than RESULT_OK delivers null, which tells the page the choice was
        // cancelled. The callback is cleared on every path.
        Log.e("FileChooser", "返回调用方法--chooseAbove")
        if (RESULT_OK == resultCode) {
            // The scan runs on imageUri for gallery picks too, whether or not the camera wrote
            // that file.
            updatePhotos()
            if (data != null) {
                // 这里是针对从文件中选图片的处理
                val results: Array<Uri>
                val uri = data.data
                if (uri != null) {
                    results = arrayOf(uri)
                    for (i in results.indices) {
                        Log.e("FileChooser", "系统返回URI：" + results[i])
                    }
                    mUploadCallbackAboveL?.onReceiveValue(results)
                } else {
                    // 拍照时相机可能返回不带 URI 的 Intent，照片在 imageUri
                    mUploadCallbackAboveL?.onReceiveValue(arrayOf(imageUri!!))
                }
            } else {
                Log.e("FileChooser", "自定义结果：$imageUri")
                // A camera given EXTRA_OUTPUT may return no Intent, so the prepared imageUri is
                // the result.
                mUploadCallbackAboveL?.onReceiveValue(arrayOf(imageUri!!))
            }
        } else {
            mUploadCallbackAboveL?.onReceiveValue(null)
        }
        mUploadCallbackAboveL = null
    }

    /**
     * 解决拍照后在相册中不显示的问题
     */
    private fun updatePhotos() {
        // Asks the media scanner to index the file at imageUri so it appears in gallery apps.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.setData(imageUri)
        sendBroadcast(intent)
    }
}
