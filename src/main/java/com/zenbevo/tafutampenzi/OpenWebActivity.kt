/*
 * Opens the payment page in an in-app WebView with JavaScript on. The address is read from TinyDB
 * under paymentUrl, so it must be stored before this screen starts.
 */
package com.zenbevo.tafutampenzi

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

/**
 * Shows the mobile-money payment page whose address LipiaActivity stored as paymentUrl.
 */
class OpenWebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open_web)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps link clicks and redirects inside this WebView instead of
        // handing them to a browser app.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(TinyDB(this).getString("paymentUrl"))
    }
}
