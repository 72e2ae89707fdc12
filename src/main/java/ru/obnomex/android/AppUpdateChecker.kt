package ru.obnomex.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Проверка обновлений по JSON-манифесту: ключ android и url на .apk.
 */
object AppUpdateChecker {
    private const val PREFS = "myclient24_update"
    private const val KEY_SKIP_VERSION_CODE = "skip_update_vc"

    fun check(activity: Activity) {
        val manifestUrl = BuildConfig.UPDATE_MANIFEST_URL
        if (manifestUrl.isBlank()) return

        // The request runs off the main thread, since Android forbids network calls there; a fresh
        // single-thread executor is created on every check and shut down once its request ends.
        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            try {
                val conn = URL(manifestUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 12_000
                conn.readTimeout = 12_000
                conn.setRequestProperty("Cache-Control", "no-cache")
                // Any non-200 response ends the check quietly, with no dialog.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    conn.disconnect()
                    return@execute
                }
                val raw = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                conn.disconnect()
                val root = JSONObject(raw)
                val android = root.optJSONObject("android") ?: return@execute
                // A missing version_code reads as 0, which fails the next check, so no dialog
                // appears.
                val remoteCode = android.optInt("version_code", 0)
                if (remoteCode <= BuildConfig.VERSION_CODE) return@execute

                val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                // The default -1 never equals a code above VERSION_CODE, so nothing is skipped until
                // the user picks "Не напоминать". Only that exact code is skipped; a higher one
                // prompts again.
                if (prefs.getInt(KEY_SKIP_VERSION_CODE, -1) == remoteCode) return@execute

                val apkUrl = android.optString("url", "")
                val verName = android.optString("version_name", "")
                val notes = android.optString("release_notes", "").trim()

                // The dialog has to be built on the UI thread, and only while the screen is still open.
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    val msg = buildString {
                        append("Доступна версия ")
                        append(if (verName.isNotEmpty()) verName else remoteCode.toString())
                        append(" (")
                        append(remoteCode)
                        append("). У вас: ")
                        append(BuildConfig.VERSION_NAME)
                        append(" (")
                        append(BuildConfig.VERSION_CODE)
                        append(").")
                        if (notes.isNotEmpty()) {
                            append("\n\n")
                            append(notes)
                        }
                    }
                    AlertDialog.Builder(activity)
                        .setTitle("Обновление MyClient24")
                        .setMessage(msg)
                        .setPositiveButton("Скачать") { _, _ ->
                            if (apkUrl.isNotEmpty()) {
                                // With an empty url the button only closes the dialog.
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                            }
                        }
                        .setNegativeButton("Позже", null)
                        .setNeutralButton("Не напоминать") { _, _ ->
                            prefs.edit().putInt(KEY_SKIP_VERSION_CODE, remoteCode).apply()
                        }
                        .show()
                }
            } catch (_: Exception) {
                // ошибки проверки тихо игнорируются
            }
        }
        executor.shutdown()
    }
}
