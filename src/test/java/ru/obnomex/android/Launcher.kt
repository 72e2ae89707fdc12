/*
 * Starts the activity that the package manager gives as the app's launch intent, as a device
 * launcher would. It then prints the URL its WebView last loaded. After about three seconds of
 * idling the main looper, it also prints the title and message of the latest dialog, if one was
 * shown.
 */
package ru.obnomex.android

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The start (README): Robolectric, as Android's launcher, starts the launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class name comes from the launch intent's component, so no activity is named in the
        // code.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        println("Page: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // Gives asynchronous work, such as the update check, time to finish and post its dialog.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        (ShadowDialog.getLatestDialog() as AlertDialog?)?.let {
            // The dialog is an AppCompat one, so its title has AppCompat's id rather than the
            // platform's.
            println("Dialog: " + it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
            println(it.findViewById<TextView>(android.R.id.message)!!.text)
        }
    }
}
