package com.zalnerex.examWeb.util

import android.content.Context
import android.util.AttributeSet
import com.tencent.smtt.sdk.WebView

/**
 * 页面所用的X5 WebView（布局 activity_main 中的 web）
 */
class X5WebView(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
