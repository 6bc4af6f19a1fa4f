/*
 * Starts the app once against a local site and checks the first page address, two web view
 * settings, and that no dialog is still up once the permission timer has run.
 */
package net.dordador.android.me

import android.os.Looper
import android.webkit.WebSettings
import app.billing.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import site.SiteServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsAndLoadsTheSite() {
        val site = SiteServer()
        val activity = Host.start(site.baseUrl()).get()
        site.stop()
        assertTrue(activity.application is AppController)
        val webView = Host.webView(activity)
        // The page address stays on the site's own host; only the API follows the local site's
        // address.
        assertEquals("https://www.comicsite.example/tool/init_android", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" V1 COMICS_APP"))
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        LoadingDialog.show(activity) // a second loading dialog while the first is up
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the permission timer
        // Both loading dialogs, the extra one included, must be gone, as must any other dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }
}
