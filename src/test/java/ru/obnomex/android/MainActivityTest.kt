/*
 * Checks MainActivity's WebView setup, cache clearing, back navigation and state restoration
 * through Robolectric's WebView shadow. The shadow records loaded URLs, history entries, cache
 * clears and back calls, and the assertions read these back.
 */
package ru.obnomex.android

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val login = "https://service.example/pages/login.html"
    private val next = "https://service.example/pages/next.html"

    /**
     * setup() drives the activity through create, start and resume, so each call gives a freshly
     * shown MainActivity.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun webViewOf(activity: MainActivity): WebView = activity.findViewById(R.id.webView)

    @Test
    fun launchSetsUpWebViewAndLoadsLoginPage() {
        val webView = webViewOf(launch().get())
        assertTrue(webView.settings.javaScriptEnabled)
        // Only the suffix is checked, so the platform's default agent stays in front of the app's
        // marker.
        assertTrue(webView.settings.userAgentString.endsWith(" MyClient24Android/1.0"))
        assertEquals(login, shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun cacheIsClearedOnceAnEpoch() {
        // Within one test, the first launch clears the cache and the second does not, so the
        // record of the clear outlives the activity instance.
        assertTrue(shadowOf(webViewOf(launch().get())).wasClearCacheCalled())
        assertFalse(shadowOf(webViewOf(launch().get())).wasClearCacheCalled())
    }

    @Test
    fun backWalksHistoryThenFinishes() {
        val activity = launch().get()
        val webView = shadowOf(webViewOf(activity))
        // Two entries give the first back press a page to return to.
        webView.pushEntryToHistory(login)
        webView.pushEntryToHistory(next)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        assertFalse(activity.isFinishing)
        // After one goBack only one page is left, so this press finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreationRestoresSavedStateInsteadOfLoading() {
        val controller = launch()
        shadowOf(webViewOf(controller.get())).pushEntryToHistory(next)
        // recreate() saves instance state and builds a new activity. A last URL of next with a
        // single history entry shows the saved history was restored, rather than the login page
        // being loaded again.
        val webView = webViewOf(controller.recreate().get())
        assertEquals(next, shadowOf(webView).lastLoadedUrl)
        assertEquals(1, webView.copyBackForwardList().size)
    }
}
