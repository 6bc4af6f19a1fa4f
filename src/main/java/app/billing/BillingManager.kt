/*
 * Runs one one-time in-app purchase through Google Play Billing, with the app's own server checked
 * before the purchase and told after it. requestBillingBefore asks the server first. On code 200
 * it queries the product, onProductDetailsResponse fills the shared item and opens the billing
 * flow, and onPurchasesUpdated sends each new purchased or pending order to the server. A server
 * 200 then leads to handlePurchase, whose consume and acknowledge results end in
 * callback.onMessage with the item's name and redirect. The client, context, purchase store and
 * current item live in the companion object, so initBillingClient and requestBillingBefore must
 * have run before billing callbacks use them, and isPaying blocks a second purchase while one is
 * open.
 */
package app.billing

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import billing.callback.GlobalConfig
import billing.callback.MessageListener
import billing.purchase.GoogleInAppBillingItem
import billing.purchase.PurchaseStore
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import logging.Logger
import net.dordador.android.me.model.GoogleInAppBillingResult
import network.ApiClient
import network.BillingApi
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.URLEncoder
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registers itself as every Play Billing listener it implements, so one instance receives setup,
 * product-detail, purchase, acknowledge and consume results from the client built in
 * initBillingClient.
 */
class BillingManager :
    PurchasesUpdatedListener,
    BillingClientStateListener,
    ProductDetailsResponseListener,
    PurchasesResponseListener,
    AcknowledgePurchaseResponseListener,
    ConsumeResponseListener {

    /**
     * Held at class level: every BillingManager instance sees the client, context, store and item
     * set up by another, and replacing any of them affects all.
     */
    companion object {
        /**
         * Set by requestBillingBefore and cast to Activity in launchBillingFlow, so the context
         * passed there has to be an Activity.
         */
        private lateinit var context: Context
        /**
         * Reading this before initBillingClient has assigned it throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var billingClient: BillingClient
        /**
         * Product list for the details query: rebuilt with a single entry per query, and cleared
         * after a server-accepted purchase or an unlisted update code.
         */
        private val productDetailsList: MutableList<QueryProductDetailsParams.Product> = mutableListOf()

        @SuppressLint("StaticFieldLeak")
        private lateinit var prefs: PurchaseStore
        /**
         * The purchase in progress. It is replaced on each requestBillingBefore call, filled with
         * price data, then overwritten with server or fixed messages that callback.onMessage
         * passes on.
         */
        private lateinit var inAppBillingItem: GoogleInAppBillingItem

    }

    private val repository: BillingApi = ApiClient.billingApi()
    /**
     * Receives the final name and redirect. Every use is a safe call, so with no callback set,
     * results are only logged.
     */
    private var callback: MessageListener? = null

    /**
     * postValue applies the change later on the main thread, so reading value right after
     * setPaying can still return the previous state.
     */
    private val isPaying = MutableLiveData(false)
    /**
     * Order id of the last purchase accepted in onPurchasesUpdated, compared there and in
     * sendPurchaseToServer to skip repeated reports of one order.
     */
    private val lastOrderId = MutableLiveData("")

    fun setCallback(callback: MessageListener) {
        this.callback = callback
    }

    fun setPaying(isPaying: Boolean) {
        this.isPaying.postValue(isPaying)
    }

    fun setLastOrderId(lastOrderId: String) {
        this.lastOrderId.postValue(lastOrderId)
    }

    /** 1. RESPONSE OneTime Purchase*/
    override fun onQueryPurchasesResponse(
        billingResult: BillingResult,
        purchasesList: MutableList<Purchase>
    ) {
        // Receives the result of queryOneTimeProductPurchases; the purchases are only counted in
        // the log, and none is acted on.
        Logger.debug("billingResult : ${billingResult.responseCode}")
        Logger.debug("purchasesList count : ${purchasesList.size}")
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        list: List<Purchase>?
    ) {
        // Every returned token is stored before the response code is checked, so a token not yet
        // removed here is consumed at the start of the next requestBillingBefore.
        if (list != null) {
            for (purchase in list) {
                prefs.addPurchase("purchaseToken", purchase.purchaseToken)
            }
        }

        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.debug("onPurchasesUpdated: $responseCode $debugMessage")
        // Codes follow the BillingResponseCode values named in the log messages, and every branch
        // clears isPaying, for ITEM_ALREADY_OWNED inside its query callback.
        when (responseCode) {
            0 -> { // OK
                list?.forEach { purchase ->
                    Logger.debug("Purchase state: ${purchase.purchaseState}")
                    // PURCHASED 또는 PENDING
                    if (purchase.purchaseState == 1 ||
                        purchase.purchaseState == 2
                    ) {
                        Logger.debug("Purchase: $purchase")
                        // An update repeating the last order id is logged and skipped. Only the
                        // first product id of the purchase is compared with the item being bought.
                        if (lastOrderId.value != purchase.orderId.toString()) {
                            this.setLastOrderId(purchase.orderId.toString())
                            if (purchase.products[0] == inAppBillingItem.pId) {
                                sendPurchaseToServer(purchase, Timestamp(System.currentTimeMillis()))
                            }
                        } else {
                            Logger.debug("Order ID duplicated")
                        }
                    }
                }
                // Reset once after the whole list, whether or not any purchase was sent to the
                // server.
                this.setPaying(false)
            }

            1 -> {
                Logger.debug("USER_CANCELED(사용자가 결제를 취소한 경우)")
                this.setPaying(false)
            }

            7 -> {
                Logger.debug("ITEM_ALREADY_OWNED(이미 구매한 상품인 경우)")
                // An owned copy blocks buying a consumable again, so owned in-app purchases are
                // fetched and each PURCHASED one is consumed. onConsumeResponse then reports the
                // fixed name set here with an empty redirect.
                billingClient.queryPurchasesAsync(
                    // 소비성 아이템의 경우
                    QueryPurchasesParams.newBuilder()
                        .setProductType("inapp")
                        .build()
                ) { result, purchases ->
                    if (result.responseCode == 0) {
                        for (purchase in purchases) {
                            // PURCHASED
                            if (purchase.purchaseState == 1) {
                                inAppBillingItem.redirect = ""
                                inAppBillingItem.name = "找不到交易記錄，請洽詢1:1客服"
                                val consumeParams =
                                    ConsumeParams.newBuilder()
                                        .setPurchaseToken(purchase.purchaseToken)
                                        .build()
                                billingClient.consumeAsync(consumeParams, this)
                            }
                        }
                    } else {
                        Logger.debug("Error retrieving purchases: ${result.responseCode}")
                    }
                    this.setPaying(false)
                }
            }

            5 -> {
                Logger.debug("DEVELOPER_ERROR(개발자가 잘못한 경우)")
                this.setPaying(false)
            }

            -1 -> {
                Logger.debug("SERVICE_DISCONNECTED(서비스 연결 끊김 - google play 서비스와의 연결이 끊어진 경우)")
                this.setPaying(false)
            }

            2 -> {
                Logger.debug("SERVICE_UNAVAILABLE(서비스를 사용할 수 없음 - google play 서비스를 일시적으로 사용할 수 없는 경우)")
                this.setPaying(false)
            }

            3 -> {
                Logger.debug("BILLING_UNAVAILABLE(결제를 사용할 수 없음 - 기기에서 결제 기능을 사용할 수 없는 경우)")
                this.setPaying(false)
            }

            4 -> {
                Logger.debug("ITEM_UNAVAILABLE(구매할 수 없는 상품인 경우)")
                this.setPaying(false)
            }

            8 -> {
                Logger.debug("ITEM_NOT_OWNED(구매하지 않은 상품인 경우)")
                this.setPaying(false)
            }

            6 -> {
                Logger.debug("ERROR(기타 에러)")
                this.setPaying(false)
            }

            12 -> {
                Logger.debug("NETWORK_ERROR(네트워크 에러 - 인터넷 연결이 없는 경우)")
                this.setPaying(false)
            }

            -2 -> {
                Logger.debug("FEATURE_NOT_SUPPORTED(지원하지 않는 기능 - 현재 기기 또는 google play 버전에서 특정 결제 기능을 지원하지 않는 경우)")
                this.setPaying(false)
            }

            else -> {
                // Handle any other error responses.
                this.setPaying(false)
                // After this, the client stays disconnected until initBillingClient builds a new
                // one or queryOneTimeProductPurchases restarts it.
                productDetailsList.clear()
                billingClient.endConnection()
            }
        }
    }

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {

        // BillingResponse wraps the raw code, and its flags decide what reaches the callback. Only
        // the last branch appends responseCode.describe() to the name, and a service error ends
        // the payment with no message.
        val responseCode = BillingResponse(billingResult.responseCode)
        if (responseCode.isOk) {
            Logger.info("Acknowledge success")
            this.setPaying(false)
            // An exception from the listener is printed and not rethrown, so it stays out of the
            // billing client's callback.
            try {
                callback?.onMessage(
                    inAppBillingItem.name,
                    inAppBillingItem.redirect
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (responseCode.isItemAlreadyOwned) {
            Logger.info("Token is already owned.")
            callback?.onMessage(
                inAppBillingItem.name,
                inAppBillingItem.redirect
            )
            this.setPaying(false)
        } else if (responseCode.isServiceError) {
            this.setPaying(false)
        } else if (responseCode.isRetryable || responseCode.isNotAvailable) {
            callback?.onMessage(inAppBillingItem.name, inAppBillingItem.redirect)
            this.setPaying(false)
        } else {
            callback?.onMessage(
                inAppBillingItem.name + "(${responseCode.describe()})",
                inAppBillingItem.redirect
            )
            this.setPaying(false)
        }
    }

    /**
     * Only logs the setup result; no other step is started from here.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.debug("onBillingSetupFinished: $responseCode $debugMessage")

    }

    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        queryProductDetailsResult: QueryProductDetailsResult
    ) {

        val responseCode = BillingResponse(billingResult.responseCode)
        val debugMessage = billingResult.debugMessage
        // This local shadows the companion productDetailsList, which this method leaves unchanged.
        val productDetailsList = queryProductDetailsResult.productDetailsList

        if (responseCode.isOk) {
            for (productDetails in productDetailsList) {

                // Only in-app products whose id equals the current item's pId are used; other
                // results are ignored and open no flow.
                when (productDetails.productType) {
                    "inapp" -> if (productDetails.productId == inAppBillingItem.pId) {
                        inAppBillingItem.priceText = productDetails.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                        // priceAmountMicros is in millionths of the currency unit, so 1,990,000
                        // becomes "1990000". With no one-time offer, toString on the null value
                        // yields the text "null", here and for the currency.
                        inAppBillingItem.priceValue = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros.toString()
                        inAppBillingItem.currency = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode.toString()
                        inAppBillingItem.name = productDetails.name

                        val productDetailsParamsList =
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .build()

                        // Opens the Play purchase screen. The outcome arrives in
                        // onPurchasesUpdated, not here.
                        launchBillingFlow(productDetailsParamsList)
                    }
                }
            }
        } else if (responseCode.isNotAvailable) {
            Logger.debug("onProductDetailsResponse - Unexpected error: $responseCode $debugMessage")
        } else {
            Logger.warn("onProductDetailsResponse: $responseCode $debugMessage")
        }
    }

    // 3. launchBillingFlow
    private fun launchBillingFlow(productDetailsParams: BillingFlowParams.ProductDetailsParams) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams))
            .build()

        // Uses the Activity saved by requestBillingBefore. The returned code only says whether the
        // screen opened, and it is just logged.
        val billingResult = billingClient.launchBillingFlow(
            context as Activity,
            billingFlowParams
        )
        Logger.debug("billingResult : ${billingResult.responseCode}")
    }

    // 2. queryProductDetails InApp
    private fun queryOneTimeProductDetails() {
        Logger.debug("queryOneTimeProductDetails")
        val params = QueryProductDetailsParams.newBuilder()

        // Cleared first so the query holds exactly one product, the current pId.
        productDetailsList.clear()
        productDetailsList.add(
            // INAPP
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(inAppBillingItem.pId)
                .setProductType("inapp")
                .build()
        )

        val queryProductDetailsParams =
            params.setProductList(productDetailsList)

        // Results go to onProductDetailsResponse because this instance is the listener.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(), this)
    }

    // 11. queryPurchases InApp
    private fun queryOneTimeProductPurchases() {
        // If the client is not ready, a connection is started and the query below is still sent at
        // once.
        if (!billingClient.isReady) {
            Logger.warn("queryOneTimeProductPurchases: BillingClient is not ready")
            billingClient.startConnection(this)
        }

        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType("inapp")
                .build(),
            this
        )
    }

    /**
     * Only logs; no reconnection is attempted here.
     */
    override fun onBillingServiceDisconnected() {
        Logger.debug("onBillingServiceDisconnected")
    }

    // 14. Consume Purchase
    override fun onConsumeResponse(billingResult: BillingResult, purchaseToken: String) {
        // OK and ITEM_NOT_OWNED both end the payment and send the item's name and redirect. Any
        // other code returns early, leaving isPaying and the callback untouched.
        if (billingResult.responseCode == 0) {
            Logger.debug("ConsumeResponseListener : $purchaseToken")
        } else if (billingResult.responseCode == 8) {
            Logger.debug("ITEM_NOT_OWNED")
        } else {
            Logger.debug("billingResult.responseCode : ${billingResult.responseCode}")
            return
        }
        Logger.debug("BillingResult.debugMessage : ${billingResult.debugMessage}")
        this.setPaying(false)
        callback?.onMessage(inAppBillingItem.name, inAppBillingItem.redirect)
    }

    private fun handlePurchase(
        purchase: Purchase
    ) {
        val consumeParams =
            ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        // The token leaves the store before consumption, so it is not retried by the next
        // requestBillingBefore even if this consume fails.
        prefs.removePurchase("purchaseToken", purchase.purchaseToken)
        billingClient.consumeAsync(consumeParams, this)

        // Purchased (1) or pending (2) purchases go on to acknowledgement after the consume has
        // been started, while state 0 is only logged.
        when (purchase.purchaseState) {
            // PURCHASED, PENDING
            1,
            2 -> {
                Logger.debug("handlePurchase purchase.purchaseState : ${purchase.purchaseState}")
                acknowledgePurchase(purchase)
            }

            0 -> {
                Logger.debug("handlePurchase Purchase.PurchaseState.UNSPECIFIED_STATE")
            }
        }
    }

    private fun acknowledgePurchase(
        purchase: Purchase
    ) {
        // IGNORED UNSPECIFIED_STATE
        if (!purchase.isAcknowledged) {
            // Already acknowledged purchases skip the call, so onAcknowledgePurchaseResponse fires
            // only for ones still unacknowledged.
            val acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)

        } else {
            Logger.debug("handlePurchase purchase.isAcknowledged true")
        }
    }

    /**
     * Expects seconds and multiplies by 1000 for Date, formatting in the default time zone.
     * sendPurchaseToServer passes purchaseTime / 1000, so 5,999 ms becomes 5 s and then 5,000 ms,
     * dropping the sub-second digits.
     */
    fun formatDate(timestamp: Long): String {
        // 원하는 날짜 형식을 지정 (예: "yyyy-MM-dd HH:mm:ss")
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        // Long 타입의 timestamp를 밀리초 단위로 변환 (초 단위 * 1000)
        val date = Date(timestamp * 1000)
        // 날짜를 지정한 형식으로 변환하여 반환
        return sdf.format(date)
    }

    fun disconnectBilling() {
        // Ends the connection only when ready. Called before initBillingClient, reading the
        // lateinit client throws.
        if (billingClient.isReady) billingClient.endConnection()
    }

    private fun sendPurchaseToServer(
        purchase: Purchase,
        purchaseTime: Timestamp
    ) {
        // 구매 내역을 서버로 전송
        if (lastOrderId.value != purchase.orderId.toString()) {
            // Reports the purchase with the item's stored price, currency and ids. The date is
            // sent as yyyy-MM-dd HH:mm:ss URL-encoded, so the space becomes + and each colon %3A.
            repository.reqBillingAfter(
                purchaseTime.time,
                purchase.products[0],
                inAppBillingItem.priceText,
                inAppBillingItem.priceValue,
                inAppBillingItem.currency,
                inAppBillingItem.productIdx,
                GlobalConfig.getInstance().getInt("version_code"),
                "",
                "",
                inAppBillingItem.userId,
                inAppBillingItem.authKey,
                purchase.orderId.toString(),
                purchase.purchaseToken,
                "",
                purchase.purchaseState,
                URLEncoder.encode(formatDate(purchase.purchaseTime / 1000), "UTF-8")
            ).enqueue(object : Callback<GoogleInAppBillingResult> {
                // A failed request is only logged, and the stored token stays for the next
                // requestBillingBefore to consume.
                override fun onFailure(
                    call: Call<GoogleInAppBillingResult>,
                    t: Throwable
                ) {
                    t.localizedMessage?.let { Logger.debug(it) }
                }

                override fun onResponse(
                    call: Call<GoogleInAppBillingResult>,
                    response: Response<GoogleInAppBillingResult>
                ) {
                    // A null body, or any code other than 200 or 400, leads to no further action.
                    response.body()?.let {
                        Logger.debug("result success : ${it.code}")
                        when (it.code.toInt()) {
                            200 -> {
                                // handlePurchase only starts the asynchronous consume and
                                // acknowledge. The name and redirect set below are what their
                                // listeners pass on to the callback.
                                handlePurchase(purchase)
                                prefs.removePurchase(
                                    "purchaseToken",
                                    purchase.purchaseToken
                                )
                                productDetailsList.clear()
                                inAppBillingItem.redirect = it.redirect
                                inAppBillingItem.name = it.message
                            }

                            400 -> {
                                inAppBillingItem.redirect = ""
                                callback?.onMessage(it.message, it.redirect)
                            }
                        }
                    }
                }
            })
        }
    }

    // 1-1. 결제진행중확인 및 DB 전송
    fun requestBillingBefore(
        context: Context,
        timestamp: Timestamp,
        pId: String,
        userId: String,
        authKey: String,
        productId: Number
    ) {
        // Context and purchase store are replaced on every call, before the in-progress check.
        BillingManager.context = context

        prefs = PurchaseStore(context)
        // Tokens left from earlier purchases are consumed first. Each is removed from the store
        // whether consumeAsync is called or throws, as it does when billingClient was never
        // initialised.
        for (entry in prefs.getPurchaseData("purchaseToken").purchases["purchaseToken"].orEmpty()) {
            try {
                val consumeParams =
                    ConsumeParams.newBuilder()
                        .setPurchaseToken(entry.toString())
                        .build()
                billingClient.consumeAsync(
                    consumeParams,
                    this
                )
                prefs.removePurchase("purchaseToken", entry.toString())
            } catch (e: Exception) {
                prefs.removePurchase("purchaseToken", entry.toString())
                Logger.debug("error : ", e.message)
            }
        }

        Logger.debug("isPaying: ", this.isPaying)
        // Returns early while a purchase is open, but only after the leftover tokens above have
        // been handled.
        if (this.isPaying.value == true) {
            return
        }
        this.setPaying(true)

        // A fresh item whose price, currency, name and redirect start empty until product details
        // and server replies fill them.
        inAppBillingItem = GoogleInAppBillingItem(
            pId,
            userId,
            timestamp.time,
            productId,
            authKey,
            "",
            "",
            "",
            "",
            ""
        )
        repository.reqBillingBefore(
            timestamp.time,
            pId,
            productId,
            userId,
            authKey,
            GlobalConfig.getInstance().getInt("version_code")
        ).enqueue(object : Callback<GoogleInAppBillingResult> {
            // A network failure ends the payment so a new request can start.
            override fun onFailure(
                call: Call<GoogleInAppBillingResult>,
                t: Throwable
            ) {
                t.localizedMessage?.let { Logger.debug(it) }
                setPaying(false)
            }

            override fun onResponse(
                call: Call<GoogleInAppBillingResult>,
                response: Response<GoogleInAppBillingResult>
            ) {
                // A response with no body ends the payment through the elvis branch.
                response.body()?.let {
                    // On 200, product details are queried, which leads to launchBillingFlow, and
                    // owned purchases are queried. On 400, the server message and redirect go to
                    // the callback. Any other answer ends the payment.
                    if (it.code.toInt() == 200) {
                        // Both queries are sent without waiting on each other. The details result
                        // drives the purchase, while the owned-purchase result is only logged.
                        queryOneTimeProductDetails()

                        queryOneTimeProductPurchases()
                    } else if (it.code.toInt() == 400) {
                        Logger.debug("reqBillingBefore fail message: ${it.message}")
                        setPaying(false)
                        callback?.onMessage(it.message, it.redirect)
                    } else {
                        Logger.debug("reqBillingBefore Fail")
                        setPaying(false)
                    }
                } ?: setPaying(false) // process the successful response object 'result'
            }
        })

    }

    fun initBillingClient(context: Context) {
        try {
            // On the first call billingClient is unassigned and reading it throws. The exception
            // is caught, so the finally block still builds the client.
            billingClient.endConnection()
        } catch (e: Exception) {
            Logger.debug("BillingClient: endConnection error: ${e.message}")
        } finally {
            // This instance becomes the purchase listener. Pending one-time purchases are enabled,
            // and onPurchasesUpdated handles them like purchased ones.
            billingClient = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build()

            // A newly built client is not yet connected, so startConnection runs, and its result
            // only reaches onBillingSetupFinished, which logs it.
            if (!billingClient.isReady) {
                Logger.debug("BillingClient: Start connection...")
                billingClient.startConnection(this)
            }
        }
    }
}
