/*
 * Stores and reads the push token under the "push_token" key of GlobalConfig.appConfig, through
 * companion functions that need no instance.
 */
package net.dordador.android.me.push

import android.content.Context
import android.content.pm.PackageManager

import billing.callback.GlobalConfig

import util.versionCodeKt

import logging.logi

class PushTokenStore {
    companion object {
        private val messageIdKey = "message_id"

        /**
         * Reads this app's own version code; a missing package is rethrown as an unchecked
         * exception.
         */
        private fun appVersionCode(context: Context): Long {
            try {

                val packageInfo = context.packageManager
                    .getPackageInfo(context.packageName, 0)

                return packageInfo.versionCodeKt

            } catch (e: PackageManager.NameNotFoundException) {
                throw RuntimeException("Could not get package name: $e")
            }
        }

        fun getPushToken(): String? {
            return GlobalConfig.appConfig.getString("push_token")
        }

        fun savePushToken(context: Context, regId: String) {
            // The version code is only logged, and only the token is stored.
            val appVersion = appVersionCode(context)
            logi("Saving regId on app version $appVersion")
            GlobalConfig.appConfig
                .putString("push_token", regId)
        }
    }
}
