/*
 * Declares the two form-encoded POST calls of the purchase flow; each answer is a
 * GoogleInAppBillingResult parsed by the Gson converter that ApiClient adds.
 */
package network

import net.dordador.android.me.model.GoogleInAppBillingResult
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The site's purchase check (before the billing flow) and purchase report (after it). */
interface BillingApi {
    @FormUrlEncoded
    @POST("tool/billing_before")
    fun reqBillingBefore(
        @Field("timestamp") timestamp: Long,
        @Field("pId") pId: String,
        @Field("productId") productId: Number,
        @Field("userId") userId: String,
        @Field("authKey") authKey: String,
        @Field("version_code") versionCode: Int
    ): Call<GoogleInAppBillingResult>

    /**
     * Sent after payment; purchaseDate goes out exactly as passed, without form-encoding, so the
     * caller must pass it already encoded, while Retrofit encodes every other field.
     */
    @FormUrlEncoded
    @POST("tool/billing_after")
    fun reqBillingAfter(
        @Field("purchaseTime") purchaseTime: Long,
        @Field("pId") pId: String,
        @Field("priceText") priceText: String,
        @Field("priceValue") priceValue: String,
        @Field("currency") currency: String,
        @Field("productIdx") productIdx: Number,
        @Field("version_code") versionCode: Int,
        @Field("extra1") extra1: String,
        @Field("extra2") extra2: String,
        @Field("userId") userId: String,
        @Field("authKey") authKey: String,
        @Field("orderId") orderId: String,
        @Field("purchaseToken") purchaseToken: String,
        @Field("extra3") extra3: String,
        @Field("purchaseState") purchaseState: Int,
        @Field("purchaseDate", encoded = true) purchaseDate: String
    ): Call<GoogleInAppBillingResult>
}
