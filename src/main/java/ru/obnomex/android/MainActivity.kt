/*
 * Hosts the site's login page in a WebView with JavaScript and DOM storage on, and clears the
 * WebView cache once whenever ASSET_EPOCH differs from the value stored in preferences. onCreate
 * either restores a saved WebView state or, on a fresh start, runs the epoch check before loading;
 * onSaveInstanceState supplies that saved state. Back presses walk the WebView history before
 * closing, and every creation also runs AppUpdateChecker.check.
 */
package ru.obnomex.android

import android.content.Context
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * Обёртка сайта. При смене [ASSET_EPOCH] кэш WebView один раз сбрасывается.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    private fun webCacheEpochNeedsReset(): Boolean {
        val p = getSharedPreferences(PREFS_WEB, Context.MODE_PRIVATE)
        // On first launch the stored value is null, which never equals ASSET_EPOCH, so a fresh
        // install also clears once; stored "29" against "30" likewise returns true.
        return p.getString(KEY_ASSET_EPOCH, null) != ASSET_EPOCH
    }

    private fun markWebCacheEpochApplied() {
        getSharedPreferences(PREFS_WEB, Context.MODE_PRIVATE).edit().putString(KEY_ASSET_EPOCH, ASSET_EPOCH).apply()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = WebChromeClient()

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.loadsImagesAutomatically = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.userAgentString = settings.userAgentString + " MyClient24Android/1.0"

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            // The check runs only on a fresh start, so restoring after a rotation never clears the
            // cache.
            if (webCacheEpochNeedsReset()) {
                webView.clearCache(true)
                // Storing the epoch after clearing stops later launches from clearing again until
                // ASSET_EPOCH changes.
                markWebCacheEpochApplied()
            }
            webView.loadUrl("https://service.example/pages/login.html")
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) webView.goBack() else finish()
                }
            },
        )

        AppUpdateChecker.check(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView history goes into the bundle before super, so onCreate can restore it.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    companion object {
        private const val PREFS_WEB = "myclient24_web"
        private const val KEY_ASSET_EPOCH = "asset_epoch"

        /** При изменении значения старый кэш WebView один раз сбросится. */
        private const val ASSET_EPOCH = "30"
    }
}
