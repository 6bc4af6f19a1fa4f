/*
 * Holds a billing result's code, message and redirect, kept from shrinking.
 */
package net.dordador.android.me.model

import androidx.annotation.Keep

@Keep
data class GoogleInAppBillingResult(
    val code: Double,
    val message: String,
    val redirect: String
)
