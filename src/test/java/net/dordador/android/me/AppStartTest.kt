package net.dordador.android.me

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import site.SiteServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsAndLoadsTheSite() {
        val site = SiteServer()
        val activity = Host.start(site.baseUrl()).get()
        site.stop()
        assertTrue(activity.application is AppController)
        val webView = Host.webView(activity)
        assertEquals("https://www.comicsite.example/tool/init_android", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.userAgentString.endsWith(" V1 COMICS_APP"))
    }
}
