/*
 * Entry screen that shows the app version and reads the "usid" string from the launching intent.
 * With a non-empty value it stores that string on the application object and moves on to
 * MainActivity, finishing itself. Otherwise it shows a dialog whose callback closes the screen. A
 * bare WebView is created here and destroyed in onDestroy.
 */
package com.zalnerex.examWeb

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalnerex.examWeb.util.DialogUtil
import com.zalnerex.provider.core.db.CPVDUserData

/**
 * @Description 欢迎
 */
class WelcomeActivity : AppCompatActivity() {

    private var TAG = WelcomeActivity::class.java.simpleName

    /**
     * Created at the start of initView, before either early exit, so onDestroy finds it set.
     */
    private lateinit var x5: com.tencent.smtt.sdk.WebView

    private lateinit var userId : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutResId())
        initView()
    }

    private fun initView() {
        findViewById<TextView>(R.id.version_name_tv).setText("版本号：" + packageManager.getPackageInfo(packageName, 0).versionName)
        x5 = com.tencent.smtt.sdk.WebView(this)
        if (intent == null) {
            DialogUtil.showCallBackDialog(this, getString(R.string.login_from_platform), getString(R.string.sure), object : DialogUtil.CallBack {
                override fun back(type: Int, obj: Any?) {
                    finish()
                }
            })
            return
        }

        val bundle = intent.extras

        // A missing extras bundle and a missing or empty "usid" both lead to the same closing
        // dialog.
        if (bundle != null&&!TextUtils.isEmpty(bundle.getString("usid"))) {

            userId = bundle.getString("usid")!!

            App.getXHApplication().m = userId
            Log.v(TAG,"${System.currentTimeMillis()}")
            goMain("")
        } else {
            DialogUtil.showCallBackDialog(this, getString(R.string.login_from_platform), getString(R.string.sure), object : DialogUtil.CallBack {
                override fun back(type: Int, obj: Any?) {
                    finish()
                }
            })
        }
    }


    private fun getLayoutResId(): Int {
        return R.layout.activity_welcome
    }

    /**
     * Finishing right after startActivity keeps this screen off the back stack, so Back in
     * MainActivity does not return here.
     */
    private fun goMain(url: String?) {
        var intent = Intent(this, MainActivity::class.java)
        intent.putExtra("url", url)
        startActivity(intent)
        finish()
    }




    fun getUserId_2(): Long {
        // Reads the stored user's id and throws if no user is stored.
        var user = CPVDUserData.getUser(this)!!
        Log.v(TAG,"${user.userId}")
        return user.userId;
    }

    override fun onDestroy() {
        if (x5 != null) {
            x5.removeAllViews();
            x5.destroy();
        }
        super.onDestroy()
    }
}
