/*
 * Checks the page-facing jobs of a running MainActivity: the JavaScript bridge, link handling by
 * the WebViewClient, alerts, deep links, the back key, the billing disconnect on destroy, and
 * RequestHttpURLConnection's form posting. Every test gets a fresh local SiteServer and activity
 * from the field initializers, and stop closes the site afterwards. Link tests go through open,
 * which feeds one URL to both shouldOverrideUrlLoading overloads and collects the activity each
 * call started.
 */
package net.dordador.android.me

import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.webkit.JsResult
import billing.callback.GlobalConfig
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.messaging.FirebaseMessaging
import com.sun.net.httpserver.HttpServer
import net.dordador.android.me.Host.js
import net.dordador.android.me.push.PushTokenStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import site.SiteServer
import java.net.InetSocketAddress
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own site and activity.
     */
    private val site = SiteServer()
    private val controller = Host.start(site.baseUrl())
    private val activity get() = controller.get()
    private val webView get() = Host.webView(activity)

    @After
    fun stop() = site.stop()

    /** Opens the link the old way and the new way, which the app takes over; gives the activities started by each. */
    private fun open(url: String): List<Intent?> {
        val client = shadowOf(webView).webViewClient
        // Both overloads must report the link as handled.
        @Suppress("DEPRECATION") assertTrue(client.shouldOverrideUrlLoading(webView, url))
        Host.settle(50)
        // nextStartedActivity removes what it returns from the queue, so the second read sees only
        // what the second call started; it is null when nothing started.
        val first = shadowOf(activity).nextStartedActivity
        assertTrue(client.shouldOverrideUrlLoading(webView, Host.request(url)))
        Host.settle(50)
        return listOf(first, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun fcmKeyReportsTheDevicesKeysToTheSite() {
        // Lets the work posted during startup run first.
        Host.settle(200)
        // fcm_key makes the app report the push and device keys for user 7; the report crosses the
        // network, hence the settle.
        js(activity) { fcm_key("7") }
        assertTrue(Host.settle { site.pushToken("7") != null })
        val sent = site.pushToken("7")!!
        assertEquals(PushTokenStore.getPushToken(), sent["token"])
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).id, sent["gaid"])
        assertEquals("9774d56d682e549c", sent["androidKey"])
        // deviceKey is the device_id that the app keeps in GlobalConfig.
        assertEquals(GlobalConfig.getInstance().getString("device_id"), sent["deviceKey"])
        assertTrue(Host.settle { ShadowLog.getLogs().any { it.msg.contains("FCM Token send success") } })

        // With the stored token emptied, the app must take the token from FirebaseMessaging, as
        // the next report checks; deviceKey stays the same because the stored device_id is reused.
        GlobalConfig.getInstance().putString("push_token", "")
        js(activity) { fcm_key("8") }
        assertTrue(Host.settle { site.pushToken("8") != null })
        assertEquals(FirebaseMessaging.getInstance().token.result, site.pushToken("8")!!["token"])
        assertEquals(sent["deviceKey"], site.pushToken("8")!!["deviceKey"])
    }

    @Test
    fun bridgeValues() {
        // version returns 1, device_key and android_key answer null, and gaid_key only has to run
        // without throwing.
        assertEquals(1, js(activity) { version() })
        assertNull(js(activity) { device_key("7", "event") })
        assertNull(js(activity) { android_key("7", "event") })
        js(activity) { gaid_key("7") }
    }

    @Test
    fun siteLinksLoadInTheWebView() {
        // Site links start no activity and load in the web view itself.
        assertEquals(listOf(null, null), open("https://www.comicsite.example/comic/12"))
        assertEquals("https://www.comicsite.example/comic/12", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun loginLinksOpenTheBrowserWithTheStore() {
        // The store parameter joins with & when the link already has a query, and with ? when it
        // has none.
        val google = open("https://www.comics-app.example/member/socialLogin/gg?next=1")
        assertTrue(google.all { it!!.action == Intent.ACTION_VIEW &&
            it.dataString == "https://www.comics-app.example/member/socialLogin/gg?next=1&store=taiwan_android" })
        val facebook = open("https://www.comics-app.example/member/socialLogin/fb")
        assertTrue(facebook.all { it!!.dataString == "https://www.comics-app.example/member/socialLogin/fb?store=taiwan_android" })
    }

    @Test
    fun otherSchemesStartOtherApps() {
        // Intents built from intent:, android-app: and other schemes, even one naming a component,
        // must come out browsable with component and selector removed.
        for (url in listOf("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;component=com.example.scanner/.Evil;end",
                "android-app://com.example.reader/https/example.com/book", "line://msg/text/hi")) {
            for (intent in open(url)) {
                assertTrue(url, intent!!.hasCategory(Intent.CATEGORY_BROWSABLE))
                assertNull(intent.component)
                assertNull(intent.selector)
            }
        }
        // market: links are passed on with their address unchanged.
        assertEquals("market://details?id=x", open("market://details?id=x").first()!!.dataString)
    }

    @Test
    fun linkThatNoAppTakesShowsAToast() {
        // Makes startActivity throw ActivityNotFoundException when nothing resolves the intent.
        shadowOf(activity.application).checkActivities(true)
        open("android-app://com.example.reader/https/example.com/book")
        // For an android-app: link the toast names the missing package.
        assertEquals("com.example.reader is uninstalled", ShadowToast.getTextOfLatestToast())
        open("market://details?id=x")
        assertEquals(Intent.ACTION_VIEW, ShadowToast.getTextOfLatestToast()) // the message of Robolectric's ActivityNotFoundException
        // Two toasts per open call, one from each overload.
        assertEquals(4, ShadowToast.shownToastCount())
    }

    @Test
    fun alertShowsADialogWhoseOkConfirms() {
        var confirmed = false
        // The JsResult lambda records whether the alert was confirmed.
        shadowOf(webView).webChromeClient.onJsAlert(webView, webView.url, "Saved", JsResult { confirmed = it.result })
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Saved", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Lets the click's posted work run before the check.
        Host.settle(10)
        assertTrue(confirmed)
    }

    @Test
    fun loginDeepLinkLoadsOnlyARedirectOnTheSite() {
        // Builds a login deep link whose redirect is URL-encoded into the query.
        fun deepLink(redirect: String) = Intent(Intent.ACTION_VIEW,
            Uri.parse("comicsite-example-app://task.login?redirect=" + URLEncoder.encode(redirect, "UTF-8")))
        assertEquals(MainActivity::class.java.name, activity.packageManager.resolveActivity(deepLink("x"), 0)!!.activityInfo.name)
        controller.newIntent(deepLink("https://www.comicsite.example/mypage"))
        assertEquals("https://www.comicsite.example/mypage", shadowOf(webView).lastLoadedUrl)
        // Redirects to another host or over plain http are ignored, so the page stays where the
        // first link put it.
        controller.newIntent(deepLink("https://elsewhere.example/phish"))
        controller.newIntent(deepLink("http://www.comicsite.example/plain"))
        assertEquals("https://www.comicsite.example/mypage", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun backGoesBackInTheWebViewElseAsksToLeave() {
        // With history available, a back press calls goBack once.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)

        shadowOf(webView).setCanGoBack(false)
        // Without history, back asks whether to leave: the negative button keeps the activity and
        // the positive one finishes it.
        activity.onBackPressedDispatcher.onBackPressed()
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Do you want to leave the app?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        Host.settle(10)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(10)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun destroyEndsTheBillingConnection() {
        // Gives the billing connection time to become ready.
        Host.settle(100)
        assertTrue(Host.billingConnected())
        controller.pause().stop().destroy()
        assertFalse(Host.billingConnected())
    }

    @Test
    fun formRequestAnswersBodyOrError() {
        // Port 0 takes any free port; /echo answers with the request body it received.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/echo") { exchange ->
            val body = exchange.requestBody.readAllBytes()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val params = ContentValues().apply { put("a", "1 & b=é") }
            // The answer is "|" followed by the body, with values percent-encoded as UTF-8 and %20
            // for spaces: "1 & b=é" becomes "1%20%26%20b%3D%C3%A9".
            assertEquals("|a=1%20%26%20b%3D%C3%A9", RequestHttpURLConnection().request("$base/echo", params))
            // A non-200 status answers error1 with the code, and an address that can't be used
            // answers error2.
            assertEquals("error1(404)", RequestHttpURLConnection().request("$base/missing", params))
            assertEquals("error2", RequestHttpURLConnection().request("no url", params))
        } finally {
            server.stop(0)
        }
    }
}
