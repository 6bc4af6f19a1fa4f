/*
 * Fixes a purchase's identity fields at creation, while price, currency, name and redirect stay
 * writable.
 */
package billing.purchase

data class GoogleInAppBillingItem(
    val pId: String,
    val userId: String,
    val timestamp: Long,
    val productIdx: Number,
    val authKey: String,
    var priceText: String,
    var priceValue: String,
    var currency: String,
    var name: String,
    var redirect: String
)
