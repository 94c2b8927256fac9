/*
 * A nullable wrapper over WebSettings whose three setters write straight through to the matching
 * properties.
 */
package websettings

import android.webkit.WebSettings

/**
 * The web view's settings; with no web view (null) each setter does nothing.
 */
class WebViewSettings(private val settings: WebSettings?) {

    fun setJavaScriptEnabled(enabled: Boolean) {
        settings?.javaScriptEnabled = enabled
    }

    fun setDomStorageEnabled(enabled: Boolean) {
        settings?.domStorageEnabled = enabled
    }

    fun setAllowFileAccess(allow: Boolean) {
        settings?.allowFileAccess = allow
    }
}
