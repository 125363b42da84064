package com.zalnerex.examWeb.util

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * 页面所用的系统 WebView（布局 activity_main 中的 web）
 */
class WebViewMod(context: Context, attrs: AttributeSet?) : WebView(context, attrs)
