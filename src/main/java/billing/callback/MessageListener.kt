/*
 * Callback for a message and its url; the default body does nothing.
 */
package billing.callback

interface MessageListener {
    fun onMessage(message: String, url: String) { }
}
