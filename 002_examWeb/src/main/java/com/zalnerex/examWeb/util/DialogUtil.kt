/*
 * Shows a one-button AlertDialog and reports the click to a CallBack, passing the button id
 * (BUTTON_POSITIVE, which is -1) as type and null as obj.
 */
package com.zalnerex.examWeb.util

import android.app.Activity
import android.app.AlertDialog

/**
 * 对话框工具
 */
object DialogUtil {

    interface CallBack {
        fun back(type: Int, obj: Any?)
    }

    /**
     * 显示带一个按钮的提示框，点击按钮时回调 [callBack]
     */
    @JvmStatic
    fun showCallBackDialog(activity: Activity, message: String, buttonText: String, callBack: CallBack) {
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(buttonText) { _, which -> callBack.back(which, null) }
            .show()
    }
}
