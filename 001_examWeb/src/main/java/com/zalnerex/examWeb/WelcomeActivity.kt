/*
 * Entry screen that needs a non-empty "usid" extra; without it, a dialog finishes the activity
 * once confirmed. With the id, it shows the version name and stores the id on the application
 * object. It then runs X5CheckTask in the background and starts MainActivity, finishing itself.
 * The task reports the id to the crash reporter when the engine can neither load nor be
 * preinstalled. An off-screen WebView gets the "xhBrowserJava" bridge, and its client opens
 * MainActivity again for finished URLs that contain both "appid" and "mobile".
 */
package com.zalnerex.examWeb

import android.content.Intent
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk
import com.zalnerex.examWeb.util.DialogUtil
import com.zalnerex.provider.core.db.CPVDUserData

/**
 *
 * Describe : 欢迎页面
 *
 */

class WelcomeActivity: AppCompatActivity() {

    private var TAG = javaClass.simpleName
    /**
     * Assigned only in the usid branch, and X5CheckTask starts only after that assignment, so
     * onPostExecute always reads it initialized.
     */
    private lateinit var userId:String
    private lateinit var  x5:WebView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initView()

    }

    /**
     * init view
     */
    private fun initView() {

        val versionName = packageManager.getPackageInfo(
            packageName, 0
        ).versionName
        findViewById<TextView>(R.id.version_name_tv).text = "版本号：$versionName"
        // Created before any branch so that onDestroy can always destroy it; an unassigned
        // lateinit would throw there.
        x5 = WebView(this)

        if (intent == null) {
            DialogUtil.showCallBackDialog(this, getString(R.string.login_from_platform), getString(R.string.sure), object : DialogUtil.CallBack {
                override fun back(type: Int, obj: Any?) {
                    this@WelcomeActivity.finish()
                }
            })
        } else {
            val bundle = intent.extras
            // A missing extra or an empty "usid" leads to the same dialog as a missing intent.
            if (bundle != null && !TextUtils.isEmpty(bundle.getString("usid"))) {
                userId = bundle.getString("usid")
                App.getXHApplication().m =userId
                X5CheckTask().execute()

                Log.v(TAG,System.currentTimeMillis().toString())

                // Starts MainActivity with an empty "url" extra and finishes this activity; the
                // WebView setup below still runs on this instance.
                goMain("")
                val webSettings = x5.settings

                //关闭webview中缓存
                webSettings.setAppCacheEnabled(false)

                webSettings.savePassword = false
                webSettings.saveFormData = false

                webSettings.javaScriptEnabled = true
                //开启 DOM storage API 功能
                webSettings.domStorageEnabled = true
                //设置缩放
                webSettings.setSupportZoom(true)
                webSettings.builtInZoomControls = true
                webSettings.setUseWideViewPort(true)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW)
                }

                try {
                    // Drops any earlier object under the same name before adding this one; a
                    // failure is only logged.
                    x5.removeJavascriptInterface("xhBrowserJava")
                } catch (e:Exception){
                    e.printStackTrace()
                }
                x5.addJavascriptInterface(this, "xhBrowserJava")

                x5.setWebViewClient(object : WebViewClient() {
                     override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        return super.shouldOverrideUrlLoading(view, url)
                    }

                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)
                        Log.v(TAG,(System.currentTimeMillis()).toString()+"------"+url)
                        // A plain substring test anywhere in the URL: "…?appid=7&mobile=1"
                        // matches, and so does a path containing both words.
                        if (url.contains("appid") && url.contains("mobile")) {
                            goMain(url)
                        }
                    }
                })

            }else{
                DialogUtil.showCallBackDialog(this, getString(R.string.login_from_platform), getString(R.string.sure), object : DialogUtil.CallBack {
                    override fun back(type: Int, obj: Any?) {
                        this@WelcomeActivity.finish()
                    }
                })
            }
        }

    }

    inner class X5CheckTask : AsyncTask<Void,Void,Boolean>(){

        /**
         * Runs off the main thread; if canLoadX5 is false, the result is that of
         * preinstallStaticTbs, with an IllegalStateException counted as false.
         */
        override fun doInBackground(vararg params: Void?): Boolean {
            //输出初始化是否成功
            Log.v(TAG,System.currentTimeMillis().toString())
            val canLoadX5 = QbSdk.canLoadX5(App.getXHApplication())
            Log.v(TAG, "x5是否可用 --" + QbSdk.canLoadX5(App.getXHApplication()))
            return if (!canLoadX5){
                try { QbSdk.preinstallStaticTbs(App.getXHApplication()) } catch (e: IllegalStateException) { false }
            }else{
                canLoadX5
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            Log.v(TAG,System.currentTimeMillis().toString())
            // A false result reports a caught exception whose message is the user id; a failure to
            // report is only logged.
            if (!result!!){
                try{
                    Log.v(TAG,"发送异常")
                    CrashReport.postCatchedException( Throwable(userId))
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Finishing here keeps this screen out of the back stack under MainActivity.
     */
    private fun goMain(url:String) {
        val intent = Intent(this@WelcomeActivity, MainActivity::class.java)
        intent.putExtra("url",url)
        startActivity(intent)
        finish()
    }

    @JavascriptInterface
    fun getUserId_2():Long{
        val user = CPVDUserData.getUser(this)
        Log.v(TAG,user!!.userId.toString())
        return user.userId
    }

    private fun getLayoutResId(): Int {
        return R.layout.activity_welcome
    }

    override fun onDestroy() {
        // x5 is assigned at the start of initView, so after onCreate it is always initialized
        // here.
        if (x5 != null) {
            x5.removeAllViews()
            x5.destroy()
        }
        super.onDestroy()
    }


}
