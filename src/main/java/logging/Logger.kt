/*
 * Formats log text and hands it to com.orhanobut.logger at four levels, with top-level shortcuts
 * for debug, info and push payloads.
 */
package logging

import com.google.firebase.messaging.RemoteMessage

/** The app's log, written through com.orhanobut.logger (AppController sets up its adapter). */
object Logger {
    fun debug(message: String?, vararg values: Any?) = com.orhanobut.logger.Logger.d(text(message, values))
    fun info(message: String?, vararg values: Any?) = com.orhanobut.logger.Logger.i(text(message, values))
    fun warn(message: String?, vararg values: Any?) = com.orhanobut.logger.Logger.w(text(message, values))
    fun error(message: String?, vararg values: Any?) = com.orhanobut.logger.Logger.e(text(message, values))

    /**
     * Appends the values to the message with no separator, so debug("id=", 7) logs "id=7"; a null
     * message prints as "null".
     */
    private fun text(message: String?, values: Array<out Any?>) = message + values.joinToString("")
}

fun logd(message: String?) = Logger.debug(message)

fun logi(message: String?) = Logger.info(message)

fun logRemoteMessage(remoteMessage: RemoteMessage) = Logger.debug("push message data: ${remoteMessage.data}")
