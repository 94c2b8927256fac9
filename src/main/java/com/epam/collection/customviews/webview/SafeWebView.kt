/*
 * Wraps a WebView in a FrameLayout so the view can still be built when no WebView provider package
 * is installed. At construction the provider is checked, and then either a full-size inner WebView
 * is added as the only child or noWebViewAvailable is set. Every WebView operation goes through
 * getWebView(), which casts the first child, so these calls do nothing when no WebView was added.
 * The one exception is settings, which then wraps null. The client setters store their value and
 * also push it to the WebView when one exists.
 */
package com.epam.collection.customviews.webview

import android.content.Context
import android.content.pm.PackageInfo
import android.util.AttributeSet
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import websettings.WebViewSettings

open class SafeWebView(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    private class SafeWebViewImpl(
        context: Context,
        attrs: AttributeSet?
    ) : WebView(context, attrs) {

        // Null until set: View's constructor calls setOverScrollMode before this class's fields
        // are initialised.
        private var webViewExceptionAction: (() -> Unit)? = null

        fun setExceptionAction(action: () -> Unit) {
            webViewExceptionAction = action
        }

        /**
         * Exceptions from the platform call are caught so they never propagate, and this includes
         * calls made during View construction, as noted above.
         */
        override fun setOverScrollMode(mode: Int) {
            try {
                super.setOverScrollMode(mode)
            } catch (e: Exception) {
                // Only WebView-related failures are reported; others are swallowed
                if (e.message?.contains("webview", ignoreCase = true) == true) {
                    webViewExceptionAction?.invoke()
                }
            }
        }
    }

    /**
     * Set to true only in setupWebView, when no provider is found; the frame then has no child.
     */
    var noWebViewAvailable: Boolean = false

    /**
     * This can be reassigned at any time, because the child reads it through a lambda when a
     * failure occurs.
     */
    var webViewExceptionAction: () -> Unit = { }

    /**
     * The value is stored even when there is no WebView, and the getter returns the stored value
     * rather than the WebView's.
     */
    var webViewClient: WebViewClient = WebViewClient()
        set(value) {
            getWebView()?.webViewClient = value
            field = value
        }

    var webChromeClient: WebChromeClient? = WebChromeClient()
        set(value) {
            getWebView()?.webChromeClient = value
            field = value
        }

    /**
     * With no WebView, the safe call yields null and WebViewSettings is built with null.
     */
    val settings: WebViewSettings
        get() = getWebView()?.settings.let { WebViewSettings(it) }

    val url: String?
        get() = getWebView()?.url

    fun addJsInterface(obj: Any, interfaceName: String) {
        getWebView()?.addJavascriptInterface(obj, interfaceName)
    }

    fun evaluateScript(script: String, resultCallback: ValueCallback<String>?) {
        getWebView()?.evaluateJavascript(script, resultCallback)
    }

    fun loadUrl(url: String) {
        getWebView()?.loadUrl(url)
    }

    fun pauseWebView() {
        getWebView()?.onPause()
    }

    fun resumeWebView() {
        getWebView()?.onResume()
    }

    /**
     * Returns null when there is no first child or it is not the inner type, which happens when
     * noWebViewAvailable is true.
     */
    fun getWebView(): WebView? {
        return getChildAt(0) as? SafeWebViewImpl
    }

    fun pauseWebViewTimers() {
        getWebView()?.pauseTimers()
    }

    fun resumeWebViewTimers() {
        getWebView()?.resumeTimers()
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        getWebView()?.visibility = visibility
    }

    /**
     * The property initialisers above run first, so webViewExceptionAction already holds its no-op
     * default before the child is created.
     */
    init {
        setupWebView(context, attrs)
    }

    private fun setupWebView(context: Context, attrs: AttributeSet?) {
        if (isWebViewAvailable(context)) {
            val webView = SafeWebViewImpl(context, attrs)
            // The child calls the action held when the failure happens, so later assignments to
            // webViewExceptionAction reach it.
            webView.setExceptionAction { webViewExceptionAction() }
            addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        } else {
            noWebViewAvailable = true
        }
    }

    companion object {

        fun isWebViewAvailable(context: Context): Boolean {
            val packageInfo: PackageInfo? = WebViewCompat.getCurrentWebViewPackage(context)

            // A null PackageInfo, or a null or blank package name, counts as unavailable; for
            // example, a package name of "" returns false.
            return !packageInfo?.packageName.isNullOrBlank()
        }
    }
}
