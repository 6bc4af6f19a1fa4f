/*
 * Handles the result of the push-token upload: any server response is logged as a success, while a
 * network failure produces no action.
 */
package net.dordador.android.me

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import logging.Logger

class FcmTokenCallback : Callback<ResponseBody> {
    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {

    }

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        Logger.info("FCM Token send success")
    }
}
