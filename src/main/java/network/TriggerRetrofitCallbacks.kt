/*
 * Declares the form-encoded push-token POST, whose answer body is returned raw and unparsed.
 */
package network

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** The site's push-token report. */
interface TriggerRetrofitCallbacks {
    @FormUrlEncoded
    @POST("tool/push_token")
    fun sendPushToken(
        @Field("timestamp") timestamp: String,
        @Field("version_code") versionCode: Int,
        @Field("userIdx") userIdx: Number,
        @Field("token") token: String,
        @Field("androidKey") androidKey: String,
        @Field("deviceKey") deviceKey: String,
        @Field("gaid") gaid: String
    ): Call<ResponseBody>

    companion object {
        // Builds a fresh client on each call, so it follows the base-address setting current at
        // that time.
        fun getInstance(): TriggerRetrofitCallbacks = ApiClient.create(TriggerRetrofitCallbacks::class.java)
    }
}
