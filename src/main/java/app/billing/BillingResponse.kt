package app.billing

/**
 * The groups share no code; codes outside every group make all checks false.
 */
@JvmInline
value class BillingResponse(val code: Int) {
    val isOk: Boolean get() = code == 0
    val isItemAlreadyOwned: Boolean get() = code == 7
    val isServiceError: Boolean get() = code == 6 || code == -1
    val isNotAvailable: Boolean get() = code == 4 || code == -2 || code == 8 || code == 1
    val isRetryable: Boolean get() = code == 2 || code == 3 || code == 5 || code == 12
}
