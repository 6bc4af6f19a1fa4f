/*
 * Callbacks for purchase, user-check and redirect events. Each has a default: the Unit ones do
 * nothing, the event lookups return null and getVersionCode returns 0.
 */
package billing.callback

interface PurchaseListener {
    fun onPurchaseComplete(pId: String, userIdx: String, authKey: String, productIdx: String) { }
    @Throws(InterruptedException::class)
    fun onUserCheck(userIdx: Number) { }
    fun onRedirect(redirectUrl: String) { }
    fun getEventResult(userIdx: Number, eventType: String): String? {
        return null
    }
    fun getEventMessage(userIdx: Number, eventType: String): String? {
        return null
    }
    fun getVersionCode(): Number {
        return 0
    }
    fun onRedirectUrl(redirectUrl: String) { }
    fun onClose() { }
}
