/*
 * WebView that hosts the app's site with JavaScript, DOM storage and no caching, and links page
 * script to native code through a PurchaseListener. Page calls to the object registered as
 * dordador are forwarded to that listener. Navigation is intercepted: social-login URLs go to the
 * listener, http and https URLs load in place, and other schemes launch activities. The listener
 * must be set through setBridgeListener before pages call the bridge or reach a login or home URL,
 * because every such path dereferences it with !!. The user agent carries the version code that
 * AppController stores in GlobalConfig at startup.
 */
package net.dordador.android.me

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.util.AttributeSet
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import billing.callback.GlobalConfig
import billing.callback.PurchaseListener
import com.orhanobut.logger.Logger

class CustomWebView : WebView {

    companion object {
        /**
         * These are prefixes matched with startsWith in handleUrl, and a match hands the URL to
         * the listener instead of loading it.
         */
        private val googleLoginUrl = "https://www.comics-app.example/member/socialLogin/gg"
        private val facebookLoginUrl = "https://www.comics-app.example/member/socialLogin/fb"
    }


    private var bridgeListener: PurchaseListener? = null
    /**
     * This comes from the constructor, and the alert handler casts it to Activity, so the view has
     * to live inside an Activity.
     */
    private val context: Context

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.context = context
        initWebView()
    }

    private fun initWebView() {
        val webSettings = getSettings()
        webSettings.setBuiltInZoomControls(false)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setLoadWithOverviewMode(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW)
        // Remote debugging follows the debuggable flag in the application info, so it is enabled
        // only for debuggable builds.
        WebView.setWebContentsDebuggingEnabled(0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))

        // The "; wv)" marker is stripped from the default agent, then V, the stored version code
        // and an app token are appended; for example, version code 34 appends " V34 COMICS_APP".
        var defaultUserAgent : String = getSettings().getUserAgentString()!!.replace("; wv)",")")
        defaultUserAgent = "${defaultUserAgent} V${GlobalConfig.getInstance().getInt("version_code")} COMICS_APP"
        getSettings().setUserAgentString(defaultUserAgent)

        setLayerType(LAYER_TYPE_HARDWARE, null)

        setWebChromeClient(object : WebChromeClient() {
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // The alert shows as a non-cancelable dialog whose OK button confirms the result,
                // and it is cancelled when the activity is finishing. Returning true tells the
                // WebView the alert was handled in either case.
                if((context as Activity).isFinishing() == false) {
                    AlertDialog.Builder(context)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                            DialogInterface.OnClickListener { dialog, which -> result!!.confirm() })
                        .setCancelable(false)
                        .create()
                        .show()
                } else {
                    result?.cancel()
                }
                return true
            }
        })

        setWebViewClient(AppWebViewClient())

        // Page script sees this as dordador, and only JsBridge methods annotated with
        // @JavascriptInterface can be called.
        addJavascriptInterface(JsBridge(), "dordador")
    }

    /**
     * The WebView calls these methods on a background thread, not the main thread, and each one
     * passes its arguments straight to the listener.
     */
    inner class JsBridge {
        @JavascriptInterface
        fun billing(pId : String, userIdx : String, authKey : String, productIdx : String) {
            bridgeListener!!.onPurchaseComplete(pId, userIdx, authKey, productIdx)
        }

        @JavascriptInterface
        fun version(): Number {
            return bridgeListener!!.getVersionCode()
        }

        @JavascriptInterface
        fun device_key(userIdx: String, eventType: String): String? {
            // userIdx arrives as a string, and Integer.parseInt throws NumberFormatException when
            // it is not numeric.
            return bridgeListener!!.getEventMessage(Integer.parseInt(userIdx), eventType)
        }

        @JavascriptInterface
        fun android_key(userIdx: String, eventType: String): String? {
            return bridgeListener!!.getEventResult(Integer.parseInt(userIdx), eventType)
        }

        // Intentionally does nothing.
        @JavascriptInterface
        fun gaid_key(userIdx : String){
        }

        @JavascriptInterface
        @Throws(InterruptedException::class)
        fun fcm_key(userIdx: String) {
            bridgeListener!!.onUserCheck(Integer.parseInt(userIdx))
        }
    }

    inner class AppWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            // When the site's root URL finishes loading, the listener is told to close. Cookies
            // are flushed after every page so the session reaches persistent storage.
            if (url == "https://www.comics-app.example/") {
                bridgeListener!!.onClose()
            }
            CookieManager.getInstance().flush()
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            Logger.d("shouldOverrideUrlLoading url: ${url}")
            // about:blank keeps the default handling, and every other URL goes to handleUrl.
            if(url == "about:blank"){
                return super.shouldOverrideUrlLoading(view, url)
            }
            return handleUrl(view!!, url!!)
        }
        /**
         * This is the request-based overload, and it applies the same logic as the string version.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val requestUrl = request!!.url!!.toString()
            Logger.d("shouldOverrideUrlLoading url: ${requestUrl}")
            if(requestUrl == "about:blank"){
                return super.shouldOverrideUrlLoading(view, request)
            }
            return handleUrl(view!!, request.url.toString())
        }



        /**
         * Every branch returns true, so the WebView never navigates by itself. Login prefixes are
         * checked before the generic http and https rule, which would otherwise load them in this
         * view.
         */
        private fun handleUrl(view: WebView, url: String): Boolean{
            if (url.startsWith(googleLoginUrl)) {
                bridgeListener!!.onRedirect(url)
                return true
            }

            if(url.startsWith(facebookLoginUrl)){
                bridgeListener!!.onRedirectUrl(url)
                return true
            }

            if (url.startsWith("http:") || url.startsWith("https:")) {
                view.loadUrl(url)
                return true
            }

            var intent: Intent? = null
            try {
                // android-app and line URLs are parsed with android-app rules and intent URLs with
                // intent rules, and both are restricted before launch. Any other scheme becomes a
                // plain VIEW intent.
                if (url.startsWith("android-app://") || url.startsWith("line://")) {
                    intent = Intent.parseUri(url, Intent.URI_ANDROID_APP_SCHEME)
                    restrictToBrowsable(intent)
                } else if (url.startsWith("intent://")) {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    restrictToBrowsable(intent)
                } else {
                    intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                }
                // A failure here, such as a parse error or no activity to handle the intent, shows
                // a toast with the intent's package name if it has one, otherwise the exception
                // message.
                context.startActivity(intent)
            } catch (e: Exception) {
                (if (intent != null && intent.getPackage() != null) Toast.makeText(
                    context,
                    intent.getPackage() + " is uninstalled",
                    Toast.LENGTH_LONG
                ) else Toast.makeText(
                    context,
                    e.message,
                    Toast.LENGTH_LONG
                )).show()
            }
            return true
        }

        /**
         * Adding BROWSABLE and clearing the component and selector means the intent can only
         * resolve to activities that accept browsable links, not a named component.
         */
        private fun restrictToBrowsable(intent: Intent) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.setComponent(null)
            intent.setSelector(null)
        }

    }


    /**
     * The last listener set replaces any earlier one.
     */
    fun setBridgeListener(callback: PurchaseListener) {
        bridgeListener =  callback
    }
}
