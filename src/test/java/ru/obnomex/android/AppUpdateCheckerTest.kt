/*
 * Tests the update check that MainActivity runs on launch by answering it from a local HttpServer
 * whose status, body and delay each test changes between launches. startServer binds the server to
 * the host, port and path of the configured manifest URL before each test, and stopServer releases
 * it afterwards. launchForDialog starts the activity and polls the main looper until a new dialog
 * shows up. click presses a button and drains the looper so its action runs. Launches within one
 * test share app state, so a version skipped in one launch stays skipped in later ones.
 */
package ru.obnomex.android

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Serves the manifest at BuildConfig.UPDATE_MANIFEST_URL, which the test command points at this machine. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    /**
     * Read once per test instance; its host, port and path decide where the server listens.
     */
    private val url = URL(BuildConfig.UPDATE_MANIFEST_URL)
    private lateinit var server: HttpServer
    /**
     * The handler reads status, body and delay on every request, so a test can change them between
     * launches without restarting the server.
     */
    private var status = 200
    private var body = ""
    private var delay = 0L

    @Before
    fun startServer() {
        // A backlog of 0 lets the system pick its default queue length.
        server = HttpServer.create(InetSocketAddress(url.host, url.port), 0)
        server.createContext(url.path) { exchange ->
            Thread.sleep(delay)
            val bytes = body.toByteArray()
            // Content length is the byte count rather than the character count, so it stays
            // correct for non-ASCII bodies.
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun manifest(code: Int) =
        """{"android": {"version_code": $code, "version_name": "1.$code", "url": "https://service.example/app.apk", "release_notes": " Fixes\n"}}"""

    /** Launches MainActivity (closed at once if asked) and returns the dialog that its update check opens, or null. */
    private fun launchForDialog(closeAtOnce: Boolean = false): AlertDialog? {
        // Remembered so that a dialog left over from an earlier launch is not taken for this
        // launch's dialog.
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(MainActivity::class.java).setup().apply { if (closeAtOnce) destroy() }
        // Waits up to 30 × 100 ms, about 3 s, because the response comes over a real socket and
        // queued main-thread work runs only when the looper is idled.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it !== before }?.let { return it as AlertDialog }
        }
        return null
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun newerVersionIsOfferedUntilTheUserSkipsIt() {
        body = manifest(5)
        val dialog = launchForDialog()!!
        // The name and code come from the manifest as "1.5 (5)", the installed app is 1.0.0 (1),
        // and the notes " Fixes\n" appear trimmed to "Fixes".
        assertEquals(
            "Доступна версия 1.5 (5). У вас: 1.0.0 (1).\n\nFixes",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse("https://service.example/app.apk"), started.data)

        // The neutral button skips version 5, so the same manifest then gives no dialog, while
        // version 6 brings one back.
        click(launchForDialog()!!, DialogInterface.BUTTON_NEUTRAL)
        assertNull(launchForDialog())
        body = manifest(6)
        assertNotNull(launchForDialog())
    }

    @Test
    fun noDialogForOlderVersionFailedRequestOtherPlatformOrClosedScreen() {
        // Version code 1 equals the installed code, so it is not newer.
        body = manifest(1)
        assertNull(launchForDialog())
        body = manifest(5)
        status = 404
        assertNull(launchForDialog())
        body = """{"ios": {"version_code": 5}}"""
        status = 200
        assertNull(launchForDialog())
        body = manifest(5)
        delay = 1000
        // The one-second delay ensures the answer arrives only after the activity is destroyed.
        assertNull(launchForDialog(closeAtOnce = true))
    }
}
