/*
 * Wraps a raw Play Billing response code in an inline class and sorts it into outcome groups.
 * describe() turns the code into a name for messages.
 */
package app.billing

@JvmInline
value class BillingResponse(val code: Int) {
    val isOk: Boolean get() = code == 0
    val isItemAlreadyOwned: Boolean get() = code == 7
    val isServiceError: Boolean get() = code == 6 || code == -1
    val isNotAvailable: Boolean get() = code == 4 || code == -2 || code == 8 || code == 1
    /**
     * A code that none of these flags match, such as -3 or 9, leaves every flag false.
     */
    val isRetryable: Boolean get() = code == 2 || code == 3 || code == 5 || code == 12

    /** The Play Billing name of the code, for messages. */
    fun describe(): String = when (code) {
        -3 -> "SERVICE_TIMEOUT"
        -2 -> "FEATURE_NOT_SUPPORTED"
        -1 -> "SERVICE_DISCONNECTED"
        0 -> "OK"
        1 -> "USER_CANCELED"
        2 -> "SERVICE_UNAVAILABLE"
        3 -> "BILLING_UNAVAILABLE"
        4 -> "ITEM_UNAVAILABLE"
        5 -> "DEVELOPER_ERROR"
        6 -> "ERROR"
        7 -> "ITEM_ALREADY_OWNED"
        8 -> "ITEM_NOT_OWNED"
        12 -> "NETWORK_ERROR"
        else -> "UNKNOWN_CODE $code"
    }
}
