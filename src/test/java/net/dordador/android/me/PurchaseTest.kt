/*
 * Exercises in-app purchases end to end: the page's billing bridge call, the site's pre-check, the
 * store's flow, and the site's report and consumption. These run against a local SiteServer and
 * the test BillingClient. Every test starts its own activity, the catalog is filled before each,
 * and the site records every request, so pre-checks and reports can be counted.
 */
package net.dordador.android.me

import android.widget.Toast
import billing.purchase.PurchaseStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.sun.net.httpserver.HttpServer
import net.dordador.android.me.Host.js
import net.dordador.android.me.Host.settle
import network.ApiClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import site.SiteServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val site = SiteServer()

    @Before
    fun catalog() {
        // Prices are in millionths: 30_000_000 shows as TWD 30.00.
        BillingClient.addProduct("coins_100", "100 Coins", 30_000_000, "TWD")
        BillingClient.addProduct("coins_500", "500 Coins", 150_000_000, "TWD")
    }

    @After
    fun stop() = site.stop()

    /**
     * Counts the pre-check requests the site has received.
     */
    private fun checks() = site.records().count { it.startsWith("/tool/billing_before") }

    /**
     * Tokens of purchases that the app keeps for a later retry; empty when none are stored.
     */
    private fun storedTokens(activity: MainActivity) =
        PurchaseStore(activity).getPurchaseData("purchaseToken").purchases["purchaseToken"].orEmpty()

    @Test
    fun paidPurchaseIsReportedConsumedAndShown() {
        val activity = Host.start(site.baseUrl()).get()
        // Makes the next store flow end paid.
        BillingClient.payNextFlow()
        // The arguments are product, user, auth key and product index, as the report fields below
        // show.
        js(activity) { billing("coins_100", "7", "key1", "3") }

        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "coins_100 (TWD 30.00) is yours." })
        assertEquals("https://www.comicsite.example/mypage/coins", shadowOf(Host.webView(activity)).lastLoadedUrl)
        val report = site.records().single { it.startsWith("/tool/billing_after") }
        // The report carries the raw millionths as priceValue and the index passed to billing as
        // productIdx.
        for (field in listOf("priceText=TWD 30.00", "priceValue=30000000", "currency=TWD", "productIdx=3",
                "userId=7", "authKey=key1", "orderId=GPA.", "purchaseState=1", "purchaseDate=20")) {
            assertTrue(field, report.contains(field))
        }
        // An accepted report closes the site's order, and consumption leaves no stored token.
        assertFalse(site.hasOpenOrder("7", "coins_100"))
        assertTrue(storedTokens(activity).isEmpty())

        // Play delivers the same order once more: it isn't reported again.
        val client = Host.billingClient()
        // Takes the last purchase from the test BillingClient's static map and builds an OK result
        // (code 0) by reflection, to hand the same order to the app's listener again.
        val purchase = ReflectionHelpers.getStaticField<Map<String, Purchase>>(BillingClient::class.java, "purchases").values.last()
        val ok = ReflectionHelpers.callConstructor(BillingResult::class.java, from(Int::class.javaPrimitiveType, 0), from(String::class.java, ""))
        ReflectionHelpers.getField<PurchasesUpdatedListener>(client, "listener").onPurchasesUpdated(ok, listOf(purchase))
        settle(500)
        // The repeated delivery adds no second report.
        assertEquals(1, site.records().count { it.startsWith("/tool/billing_after") })
    }

    @Test
    fun refusedPreCheckShowsTheSiteMessageAndEndsThePayment() {
        val activity = Host.start(site.baseUrl()).get()
        // The site refuses an empty auth key; its message is toasted and the page moves to login.
        js(activity) { billing("coins_100", "7", "", "3") }
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "Please log in to buy." })
        assertEquals("https://www.comicsite.example/member/login", shadowOf(Host.webView(activity)).lastLoadedUrl)

        js(activity) { billing("coins_100", "7", "key1", "3") }
        // A second pre-check shows that the refused payment no longer counts as in progress.
        assertTrue(settle { checks() == 2 })
    }

    @Test
    fun failedPreCheckCallEndsThePayment() {
        val hits = AtomicInteger()
        // This server answers every path with text that isn't JSON, so converting the pre-check
        // answer fails.
        val broken = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        broken.createContext("/") { exchange ->
            hits.incrementAndGet()
            exchange.sendResponseHeaders(200, 8)
            exchange.responseBody.use { it.write("not json".toByteArray()) }
        }
        broken.start()
        try {
            val activity = Host.start("http://127.0.0.1:${broken.address.port}/").get()
            js(activity) { billing("coins_100", "7", "key1", "3") }
            assertTrue(settle { hits.get() == 1 })
            settle(500)
            js(activity) { billing("coins_100", "7", "key1", "3") }
            // The failure ended the payment, so the next billing reaches the server again.
            assertTrue(settle { hits.get() == 2 })
        } finally {
            broken.stop(0)
        }
    }

    @Test
    fun unpaidFlowEndsAndTheNextPurchaseGoesThrough() {
        val activity = Host.start(site.baseUrl()).get()
        // Without payNextFlow the flow ends unpaid, and nothing is reported.
        js(activity) { billing("coins_100", "7", "key1", "3") }
        assertTrue(settle { checks() == 1 })
        settle(500)
        assertTrue(site.records().none { it.startsWith("/tool/billing_after") })
        js(activity) { billing("coins_100", "7", "key1", "3") }
        assertTrue(settle { checks() == 2 })
    }

    @Test
    fun purchaseInProgressDropsAnotherBilling() {
        val activity = Host.start(site.baseUrl()).get()
        // A product that the store doesn't list: no flow starts, so the purchase stays in progress.
        js(activity) { billing("not_on_sale", "7", "key1", "3") }
        assertTrue(settle { checks() == 1 })
        js(activity) { billing("coins_100", "7", "key1", "3") }
        settle(1000)
        // The second billing made no pre-check while the first was still in progress.
        assertEquals(1, checks())
    }

    @Test
    fun ownedItemIsConsumedWithTheNoRecordMessage() {
        val activity = Host.start(site.baseUrl()).get()
        // Marks the product as already owned in the store before billing.
        BillingClient.markOwned("coins_500")
        js(activity) { billing("coins_500", "7", "key1", "4") }
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "找不到交易記錄，請洽詢1:1客服" })
        assertTrue(site.records().none { it.startsWith("/tool/billing_after") })
    }

    @Test
    fun refusedReportKeepsTheTokenUntilTheNextBilling() {
        val activity = Host.start(site.baseUrl()).get()
        BillingClient.payNextFlow()
        js(activity) { billing("coins_500", "8", "key8", "4") }
        // The order is fulfilled elsewhere before the app's report arrives, so the site refuses that report.
        while (checks() == 0) Thread.sleep(10) // the main looper, which takes the answer, is held meanwhile
        assertTrue(site.hasOpenOrder("8", "coins_500"))
        // Reports the same order directly with another device's token, closing it on the site
        // before the app's own report arrives.
        ApiClient.billingApi().reqBillingAfter(0, "coins_500", "", "", "", 4, 1, "", "", "8", "key8", "GPA.other",
            "other-device-token", "", 1, "").execute()

        assertTrue(settle { ShadowToast.getTextOfLatestToast() == "The purchase could not be confirmed." })
        val stored = storedTokens(activity)
        // The refused report leaves the token stored.
        assertEquals(1, stored.size)

        js(activity) { billing("coins_100", "8", "key8", "3") }
        // The next billing retries the stored token and clears it.
        assertTrue(settle { storedTokens(activity).isEmpty() })
    }
}
