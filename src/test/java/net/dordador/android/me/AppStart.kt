/*
 * Drives the whole app in Robolectric from typed commands. Construction starts MainActivity
 * against a local SiteServer with one store product. run() reads lines until input ends or quit,
 * and event() turns each line's first word into a host action: a bridge call, link, alert, push,
 * token, intent, back press or dialog click. After start and after every command but quit,
 * report() settles the main looper and prints only what changed, using the fields that remember
 * the last URL, the last dialog and how much was already printed.
 */
package net.dordador.android.me

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.webkit.JsResult
import com.android.billingclient.api.BillingClient
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import net.dordador.android.me.push.PushTokenStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import site.SiteServer
import java.time.Duration

/**
 * The start: runs the app in Robolectric as a phone would, then reads host events from standard input,
 * one a line, and prints what the app did after each. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val site = SiteServer()
    /**
     * Runs while the instance is built: the product must be in the store's catalog before the app
     * starts, and Host.start points the API at the local site.
     */
    private val controller = run {
        BillingClient.addProduct("coins_100", "100 Coins", 30_000_000, "TWD") // the store's catalog
        Host.start(site.baseUrl())
    }
    /**
     * A getter, so each use asks the controller for its activity.
     */
    private val activity get() = controller.get()
    private val webView get() = Host.webView(activity)
    private val app get() = activity.application
    /**
     * Lazy, built on the first push or token command: every service the app registers for the
     * messaging action, created as the system would; a registered service that isn't a
     * FirebaseMessagingService makes the cast throw.
     */
    private val services: List<FirebaseMessagingService> by lazy {
        app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            .map { Robolectric.buildService(Class.forName(it.serviceInfo.name).asSubclass(Service::class.java)).create().get() as FirebaseMessagingService }
    }
    /**
     * Only log lines with one of these tags are printed by report().
     */
    private val appTags = setOf("APP_LOG", "MyFirebaseMessagingService", "Link")
    /**
     * For each kind, how many items report() has already printed, so only newer ones show; the
     * kinds are back, toast and those passed to newItems.
     */
    private val seen = mutableMapOf<String, Int>()
    /**
     * Notifications already printed; Set.add returns false for these, which filters them out.
     */
    private val shownNotifications = mutableSetOf<Notification>()
    /**
     * The latest new notification, whose content intent the tap command sends; tap before any
     * notification throws, and the failure is printed.
     */
    private var newest: Notification? = null
    private var lastUrl: String? = null
    private var lastDialog: String? = null

    @Test
    fun run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the permission timer
        println("user agent: ${webView.settings.userAgentString}")
        report()
        // readLine gives null at end of input, which ends the sequence and the loop.
        for (line in generateSequence(::readLine)) {
            val words = line.trim().split(" ").filter { it.isNotEmpty() }
            if (words.isEmpty()) continue
            println("> $line")
            // The trimmed line after its first space, so "alert Saved now" gives "Saved now"; a
            // lone command word gives "".
            val rest = line.trim().substringAfter(' ', "")
            // A failing command is printed and skipped, so one bad line doesn't end the run.
            try {
                event(words[0], words.drop(1), rest)
            } catch (e: Exception) {
                println("  failed: $e")
            }
            // quit leaves before report(), so nothing is printed after the activity is destroyed.
            if (words[0] == "quit") break
            report()
        }
        site.stop()
    }

    private fun event(name: String, args: List<String>, rest: String) {
        when (name) {
            "js" -> {
                // Takes the first bridge method with that name and passes the remaining words as
                // Strings, so "js fcm_key 7" calls fcm_key("7"); an unknown name or a non-String
                // parameter throws, and run() prints the failure.
                val method = CustomWebView.JsBridge::class.java.methods.first { it.name == args[0] }
                val result = Host.js(activity) { method.invoke(this, *args.drop(1).toTypedArray()) }
                if (method.returnType != Void.TYPE) println("  bridge returned: $result")
            }
            "open" -> println("  overridden: " + shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, Host.request(rest)))
            "alert" -> shadowOf(webView).webChromeClient.onJsAlert(webView, webView.url, rest,
                JsResult { println("  alert result: ${if (it.result) "confirmed" else "cancelled"}") })
            "push" -> {
                // Words like title=Hi become map entries; a word without = maps to "", and a
                // repeated key keeps its last value.
                val data = args.associate { it.substringBefore('=') to it.substringAfter('=', "") }
                // Each service gets the message on its own thread, which Host.background waits
                // for.
                services.forEach { Host.background { it.onMessageReceived(RemoteMessage(data)) } }
            }
            "token" -> {
                services.forEach { Host.background { it.onNewToken(rest) } }
                println("  saved push token: ${PushTokenStore.getPushToken()}")
            }
            "tap" -> deliver(shadowOf(newest!!.contentIntent).savedIntent)
            "intent" -> deliver(Intent.parseUri(rest, 0))
            "back" -> activity.onBackPressedDispatcher.onBackPressed()
            "click" -> {
                // Presses the latest dialog's button whose label equals the rest of the line, as
                // in "click OK"; first throws when none matches.
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
                    .mapNotNull { dialog.getButton(it) }.first { it.text == rest }.performClick()
            }
            "quit" -> {
                // Takes the activity through the rest of its lifecycle, so the billing state
                // printed next is the one after destroy.
                controller.pause().stop().destroy()
                println("  activity destroyed: ${activity.isDestroyed}; billing connected: ${Host.billingConnected()}")
            }
            else -> println("  events: js, open, alert, push, token, tap, intent, back, click, quit")
        }
    }

    /** An intent that reaches the running MainActivity (singleTask) arrives through onNewIntent. */
    private fun deliver(intent: Intent) {
        // Asks the package manager which activity takes the intent; only an intent resolving to
        // MainActivity is handed to the running activity.
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        if (target == MainActivity::class.java.name) controller.newIntent(intent) else println("  no activity takes $intent")
    }

    /** What changed on the screen and around the app since the last report. */
    private fun report() {
        // Runs the main looper for a full second, so network answers and posted work land before
        // anything is read.
        Host.settle(1000)
        val url = shadowOf(webView).lastLoadedUrl
        // A changed URL is printed once and pushed onto the shadow's history, so the web view's
        // back list holds the pages seen.
        if (url != lastUrl) println("  page loaded: $url").also { lastUrl = url; shadowOf(webView).pushEntryToHistory(url) }
        // goBackInvocations only grows, so a count above the remembered one means at least one
        // goBack since the last report.
        if (shadowOf(webView).goBackInvocations > (seen["back"] ?: 0)) println("  web view went back")
        seen["back"] = shadowOf(webView).goBackInvocations
        // Toasts shown since the last report; only the latest text can be read, so 3 new toasts
        // print that text with "(3 toasts)".
        val toasts = ShadowToast.shownToastCount() - (seen["toast"] ?: 0)
        if (toasts > 0) println("  toast: ${ShadowToast.getTextOfLatestToast()}" + if (toasts > 1) " ($toasts toasts)" else "")
        seen["toast"] = ShadowToast.shownToastCount()
        val dialog = ShadowDialog.getLatestDialog()
        // Any dialog that isn't an AlertDialog is reported as the loading dialog; -1, -2 and -3
        // are AlertDialog's positive, negative and neutral buttons, and empty labels are left out.
        val shown = when {
            dialog == null -> null
            dialog !is AlertDialog -> "loading dialog ${if (dialog.isShowing) "shown" else "gone"}"
            dialog.isShowing -> "dialog: ${shadowOf(dialog).title} / ${shadowOf(dialog).message} " +
                listOf(-1, -2, -3).mapNotNull { dialog.getButton(it)?.text?.takeIf(CharSequence::isNotEmpty) }
            else -> "dialog closed"
        }
        // Printed only when the description differs from the last one; a null description prints
        // nothing but is still remembered.
        if (shown != lastDialog) shown?.let { println("  $it") }.also { lastDialog = shown }
        val manager = app.getSystemService(NotificationManager::class.java)
        // allNotifications lists every notification posted so far; keeping only those that add
        // accepts leaves the new ones.
        for (n in shadowOf(manager).allNotifications.filter { shownNotifications.add(it) }) {
            newest = n
            println("  notification posted: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                "${n.extras.getCharSequence(Notification.EXTRA_TEXT)} (channel ${n.channelId}, ${n.extras.getString(Notification.EXTRA_TEMPLATE)})")
        }
        // Drains the started-activity queue, which yields null once empty.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { println("  activity started: $it ${it.extras ?: ""}") }
        newItems("broadcast", shadowOf(app).broadcastIntents) { "broadcast: ${it.action} ${it.extras}" }
        shadowOf(activity).lastRequestedPermission?.let { newItems("permission", listOf(it)) { p -> "permission asked for: ${p.requestedPermissions.toList()}" } }
        if (activity.isFinishing) println("  activity finishing")
        newItems("site", site.records()) { "site recorded: $it" }
        // Drops the border, thread and call-site lines that the logger frames each message with,
        // then strips the frame prefix from what is left.
        newItems("log", ShadowLog.getLogs().filter { it.tag in appTags && !"${it.msg}".matches(Regex("[┌├└].*|│ Thread:.*|.*\\(\\w+\\.(kt|java):\\d+\\)")) }) {
            "log ${it.tag}: ${it.msg?.removePrefix("│ ")}"
        }
    }

    /**
     * Assumes each list only grows: with 3 seen and 5 items it prints items 4 and 5 and remembers
     * 5.
     */
    private fun <T> newItems(kind: String, items: List<T>, text: (T) -> String) {
        items.drop(seen[kind] ?: 0).forEach { println("  " + text(it)) }
        seen[kind] = items.size
    }
}
