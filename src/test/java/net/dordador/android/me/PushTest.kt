/*
 * Robolectric tests of the app's push handling: each builds a Firebase messaging service, hands it
 * a RemoteMessage made from key-value pairs, then reads the posted notifications from the shadow
 * NotificationManager and the app's broadcasts. A tap is played back by taking the saved Intent
 * out of a notification's PendingIntent and passing it to the activity controller from Host.start.
 * The shadow WebView's last loaded URL then shows where the tap went. Token handling is checked
 * through PushTokenStore and GlobalConfig. The older MyFirebaseMessagingService is fed icon and
 * image URLs served by a local HTTP server.
 */
package net.dordador.android.me

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import billing.callback.GlobalConfig
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import net.dordador.android.me.push.CustomFirebaseMessaginService
import net.dordador.android.me.push.PushTokenStore
import network.ApiClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun message(vararg data: Pair<String, String>) = RemoteMessage(mapOf(*data))

    /**
     * A missing extra reads as the string "null", since toString on a null CharSequence? gives
     * that, so a check for "" proves the service set an empty value rather than none.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun pushShowsANotificationWhoseTapLoadsTheLink() {
        val controller = Host.start(ApiClient.DEFAULT_BASE_URL)
        val service = Robolectric.buildService(CustomFirebaseMessaginService::class.java).create().get()
        service.onMessageReceived(message("link" to "https://www.comicsite.example/notice/1", "title" to "Hi",
            "content" to "There", "count" to "3"))

        val notification = notifications.single()
        assertEquals("default_channel", notification.channelId)
        assertEquals("Hi", notification.text(Notification.EXTRA_TITLE))
        assertEquals("There", notification.text(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.logo_w, notification.smallIcon.resId)
        // 0xFFF57C00 is above Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps its low 32
        // bits, the negative Int with the same ARGB bits that Notification.color holds.
        assertEquals(0xFFF57C00.toInt(), notification.color)
        // savedIntent is the Intent the PendingIntent wraps; passing it to newIntent plays the
        // user's tap on the notification.
        val tap = shadowOf(notification.contentIntent).savedIntent
        controller.newIntent(tap)
        assertEquals("https://www.comicsite.example/notice/1", shadowOf(Host.webView(controller.get())).lastLoadedUrl)
        // An Intent whose url extra points at another host must leave the web view on the page the
        // tap loaded.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("url", "https://elsewhere.example/phish"))
        assertEquals("https://www.comicsite.example/notice/1", shadowOf(Host.webView(controller.get())).lastLoadedUrl)
        // Exactly one badge broadcast must have gone out, and it carries 0 although the message
        // said count 3.
        val badge = shadowOf(app).broadcastIntents.single { it.action == "android.intent.action.BADGE_COUNT_UPDATE" }
        assertEquals(MainActivity::class.java.name, badge.getStringExtra("badge_count_class_name"))
        assertEquals(0, badge.getIntExtra("badge_count", -1))

        // A second message must add a notification rather than replace the first, so the two
        // differ in id or tag.
        service.onMessageReceived(message("title" to "Second"))
        assertEquals(2, notifications.size)
    }

    @Test
    fun tapWhileTheAppIsClosedLoadsTheLinkOnceTheHomePageIsShown() {
        val service = Robolectric.buildService(CustomFirebaseMessaginService::class.java).create().get()
        service.onMessageReceived(message("link" to "https://www.comicsite.example/notice/5"))
        val controller = Host.start(ApiClient.DEFAULT_BASE_URL, shadowOf(notifications.single().contentIntent).savedIntent)
        val webView = Host.webView(controller.get())
        // Robolectric's WebView loads no pages, so the test calls the client's onPageFinished
        // itself for the home page; the link is expected to be loaded by then.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://www.comics-app.example/")
        assertEquals("https://www.comicsite.example/notice/5", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun missingFieldsBecomeEmptyAndAnEmptyLinkLoadsNothing() {
        val controller = Host.start(ApiClient.DEFAULT_BASE_URL)
        val service = Robolectric.buildService(CustomFirebaseMessaginService::class.java).create().get()
        service.onMessageReceived(message())
        val notification = notifications.single()
        assertEquals("", notification.text(Notification.EXTRA_TITLE))
        assertEquals("", notification.text(Notification.EXTRA_TEXT))
        controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
        // With no link the tap changes nothing: the web view still shows the page the start
        // loaded.
        assertEquals("https://www.comicsite.example/tool/init_android", shadowOf(Host.webView(controller.get())).lastLoadedUrl)
        // With no count in the data, no badge broadcast is sent at all.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "android.intent.action.BADGE_COUNT_UPDATE" })
    }

    @Test
    fun newTokenIsSavedAndTheStartFetchesOneOnlyWhenNoneIsSaved() {
        val service = Robolectric.buildService(CustomFirebaseMessaginService::class.java).create().get()
        service.onNewToken("token-1")
        // An empty token must not overwrite the saved one.
        service.onNewToken("")
        assertEquals("token-1", PushTokenStore.getPushToken())
        // A start while a token is saved must keep it; a fetch would store FirebaseMessaging's
        // token in place of token-1.
        Host.start(ApiClient.DEFAULT_BASE_URL)
        Host.settle(200)
        assertEquals("token-1", PushTokenStore.getPushToken())

        // Emptying the push_token entry makes the store count as holding no token, so the next
        // start fetches one.
        GlobalConfig.getInstance().putString("push_token", "")
        Host.start(ApiClient.DEFAULT_BASE_URL)
        Host.settle(200)
        // getToken's task is already complete when returned, so result is read without waiting.
        assertEquals(FirebaseMessaging.getInstance().token.result, PushTokenStore.getPushToken())
    }

    @Test
    fun olderServiceAddsTheShortcutAndShowsPictureOrText() {
        // A relative path, so the test must run with the module folder as working directory, as
        // Gradle's test task does.
        val png = File("src/main/res/mipmap-mdpi/ic_launcher.png").readBytes()
        val fetched = mutableListOf<String>()
        val images = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        images.createContext("/") { exchange ->
            synchronized(fetched) { fetched.add(exchange.requestURI.path) }
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        images.start()
        try {
            val controller = Host.start(ApiClient.DEFAULT_BASE_URL)
            val base = "http://127.0.0.1:${images.address.port}"
            val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
            val text = listOf("title" to "Hi", "content" to "There", "link" to "https://www.comicsite.example/n/2")
            service.onMessageReceived(message(*text.toTypedArray(), "icon" to "$base/icon.png", "image" to "$base/image.png"))

            val shortcut = shadowOf(app).broadcastIntents.single { it.action == "com.android.launcher.action.INSTALL_SHORTCUT" }
            assertEquals("Comicsite", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME))
            @Suppress("DEPRECATION") val launch = shortcut.getParcelableExtra<Intent>(Intent.EXTRA_SHORTCUT_INTENT)!!
            assertEquals(MainActivity::class.java.name, launch.component!!.className)
            // Both URLs were fetched, icon before image, by the time onMessageReceived returned.
            assertEquals(listOf("/icon.png", "/image.png"), fetched)
            var notification = notifications.single()
            assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
            assertEquals("Hi", notification.text(Notification.EXTRA_TITLE))
            assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
            // Read once and reused after each newIntent, so the activity must keep the same
            // WebView across new intents.
            val webView = Host.webView(controller.get())
            controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
            assertEquals("https://www.comicsite.example/n/2", shadowOf(webView).lastLoadedUrl)

            val other = text + ("link" to "https://www.comicsite.example/n/3")
            for (noImage in listOf(message(*other.toTypedArray()), message(*other.toTypedArray(), "image" to ""))) {
                service.onMessageReceived(noImage)
                // Still a single notification: each message from this service replaces the last,
                // unlike the two kept by the newer service above.
                notification = notifications.single()
                assertEquals(Notification.BigTextStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
                assertEquals("There", notification.text(Notification.EXTRA_BIG_TEXT))
                controller.newIntent(shadowOf(notification.contentIntent).savedIntent)
                assertEquals("https://www.comicsite.example/n/3", shadowOf(webView).lastLoadedUrl)
            }
        } finally {
            // In finally so the port is freed even when an assertion fails; 0 means no wait for
            // open exchanges.
            images.stop(0)
        }
    }
}
