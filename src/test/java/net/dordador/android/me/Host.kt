/*
 * Gives tests the host's side of a phone: starting MainActivity against a chosen API address,
 * reaching its web view, bridge and billing client, and running work off or on the main thread.
 * background blocks the test until its call returns, while anything the app posts to the main
 * looper waits until settle runs it.
 */
package net.dordador.android.me

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import app.billing.BillingManager
import com.android.billingclient.api.BillingClient
import network.ApiClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import kotlin.concurrent.thread

/** The host's part, as a phone does it: shared by the tests and the start (AppStart). */
object Host {
    /** Points the app's API setting at the site replacement, gives the device an android id, and starts MainActivity. */
    fun start(baseUrl: String, intent: Intent? = null): ActivityController<MainActivity> {
        // Set before setup, so every client the app builds while starting already uses this
        // address.
        System.setProperty(ApiClient.BASE_URL_SETTING, baseUrl)
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // setup takes the activity through creation up to resumed and visible.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    fun webView(activity: MainActivity): CustomWebView = activity.findViewById(R.id.webView)!!

    /** The page's bridge; WebView calls it on a background thread, and so does this. */
    fun <T> js(activity: MainActivity, call: CustomWebView.JsBridge.() -> T): T =
        background { (shadowOf(webView(activity)).getJavascriptInterface("dordador") as CustomWebView.JsBridge).call() }

    /**
     * Runs the call on a new thread and joins it; an exception thrown there is rethrown here
     * through the Result.
     */
    fun <T> background(call: () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching(call) }.join()
        return result!!.getOrThrow()
    }

    /** Whether the billing client that MainActivity's BillingManager keeps is connected. */
    fun billingConnected(): Boolean = billingClient().isReady

    /**
     * Reads BillingManager's static billingClient field by reflection, so it depends on that
     * field's name.
     */
    fun billingClient(): BillingClient = ReflectionHelpers.getStaticField(BillingManager::class.java, "billingClient")

    /** A link that the page opens, as WebView hands it to the WebViewClient. */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper, with time for the network, until the condition holds or the time is up. */
    fun settle(timeoutMs: Long = 3000, until: () -> Boolean = { false }): Boolean {
        // Alternates idling the main looper, checking the condition and sleeping 20 ms; with the
        // default condition it always spends the whole time and returns false.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (until()) return true
            Thread.sleep(20)
        }
        return until()
    }
}
