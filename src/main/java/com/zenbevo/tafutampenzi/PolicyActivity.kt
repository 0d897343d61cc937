/*
 * Shows a policy web page in a WebView, choosing the page path from the app_name string, or closes
 * at once with a toast when no network is reported. A WebChromeClient shows a shared loading
 * dialog while progress is below 100 and dismisses it at 100. Page navigation goes through
 * MyBrowser, which keeps ordinary links in the same WebView and hands mailto and tel links to
 * other apps. The back key walks the WebView history before finishing the activity.
 */
package com.zenbevo.tafutampenzi

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity

class PolicyActivity : AppCompatActivity() {

    /**
     * Shared by onProgressChanged and showLoading; stays null until the first progress report
     * below 100, then the same dialog is reused.
     */
    var progressDialog: ProgressDialog?= null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        // The !! throws if the activity's theme supplies no action bar.
        supportActionBar!!.hide();

        val mWebView = findViewById<WebView>(R.id.webView)
        mWebView.webChromeClient = object : WebChromeClient(){
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                // Every report below 100 calls showLoading, which creates and shows the dialog
                // only once, so reports such as 10, 40 and 70 leave a single dialog open.
                if (newProgress == 100){
                    // The dialog may not exist yet if the first progress report is already complete
                    if (progressDialog?.isShowing == true){
                        progressDialog!!.dismiss()
                    }
                }else{
                    showLoading()
                }
            }
        }

        if (isConnected()) {
            if (getString(R.string.app_name) == "Nkunda") {
                loadWebsite("https://policy.example/index.php/home/policy")
            }
            else{
                // The first space-separated word of app_name becomes the last path segment: an
                // app_name of "Alpha Beta" gives "Alpha", and a name without spaces is used whole.
                loadWebsite("https://policy.example/index.php/home/policy/${getString(R.string.app_name).split(" ").get(0)}")
            }
        }
        else {
            // No page is loaded in this case; the activity closes right after the toast.
            Toast.makeText(this, "There is NO INTERNET CONNECTION", Toast.LENGTH_SHORT).show()
            finish()
        }

    }

    /**
     * Any non-null active network counts as connected, even one with no working internet access.
     */
    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
        return activeNetwork != null
    }

    /**
     * Builds the dialog lazily on first use, then shows it only when hidden, so repeated calls
     * never open a second dialog.
     */
    private fun showLoading() {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.setMessage("Loading...")
            progressDialog!!.isIndeterminate = true
        }
        if (!progressDialog!!.isShowing) {
            progressDialog!!.show()
        }
    }

    private fun changeStatusBarColor(color: String){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        window.run {
            clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.parseColor(color)
        }
    }

    /**
     * MyBrowser is installed and the settings are applied before loadUrl, so the first page and
     * every later link already use them. The settings turn on JavaScript, DOM storage, databases,
     * an app cache in the app's cache directory, and multiple windows.
     */
    private fun loadWebsite(link: String) {
        findViewById<WebView>(R.id.webView).webViewClient =
            MyBrowser()
        findViewById<WebView>(R.id.webView).settings.loadsImagesAutomatically = true
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        val cachePath =
            applicationContext.cacheDir
        findViewById<WebView>(R.id.webView).settings.setAppCachePath(cachePath.absolutePath)
        findViewById<WebView>(R.id.webView).settings.allowFileAccess = true
        findViewById<WebView>(R.id.webView).settings.allowFileAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView).settings.allowUniversalAccessFromFileURLs = false
        findViewById<WebView>(R.id.webView).settings.setAppCacheEnabled(true)
        findViewById<WebView>(R.id.webView).settings.useWideViewPort = true
        findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        findViewById<WebView>(R.id.webView).settings.databaseEnabled = true
        findViewById<WebView>(R.id.webView).settings.allowContentAccess = true
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically =
            true
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)
        // The safe-browsing setter exists only from API 26, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            findViewById<WebView>(R.id.webView).settings.setSafeBrowsingEnabled(true)
        }
        findViewById<WebView>(R.id.webView).settings.setGeolocationEnabled(true)
        // A hardware layer is used on KitKat and later, and a software layer from Honeycomb
        // through Jelly Bean MR2; below Honeycomb the layer type is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else if (Build.VERSION.SDK_INT in Build.VERSION_CODES.HONEYCOMB..Build.VERSION_CODES.JELLY_BEAN_MR2) {
            findViewById<WebView>(R.id.webView).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        findViewById<WebView>(R.id.webView).settings.cacheMode = WebSettings.LOAD_DEFAULT
        findViewById<WebView>(R.id.webView).loadUrl(link)

    }

    /**
     * Pages opened through MyBrowser's loadUrl calls join the WebView history, so back steps
     * through them before the activity closes.
     */
    override fun onBackPressed() {
        val mWebView = findViewById<WebView>(R.id.webView)
        if (mWebView.canGoBack()) {
            findViewById<WebView>(R.id.webView).goBack()
        } else {
            finish() // close the activity
        }
    }


    /**
     * Declared inner so it can call the activity's startActivity and use the activity as the toast
     * context.
     */
    private inner class MyBrowser : WebViewClient() {

        /** Opens the mail or phone app; a device with none says so instead of crashing. */
        private fun openOrSayNone(intent: Intent) {
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@PolicyActivity, "No app to open this link", Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Used by WebView before API 24. Returning true in every branch tells the WebView the app
         * handled the URL, so an ordinary link loads only through the explicit view.loadUrl call.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (url.startsWith("mailto:")) {
                openOrSayNone(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
            } else if (url.startsWith("tel:")) {
                openOrSayNone(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } else {
                view.loadUrl(url)
            }
            return true
        }

        /**
         * On API 24 and later, this request-based overload routes URLs the same way as the string
         * overload but passes the request's Uri straight to the intents.
         */
        @RequiresApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url
            if (url.toString().startsWith("mailto:")) {
                openOrSayNone(Intent(Intent.ACTION_SENDTO, url))
            } else if (url.toString().startsWith("tel:")) {
                openOrSayNone(Intent(Intent.ACTION_DIAL, url))
            } else {
                view.loadUrl(url.toString())
            }
            return true
        }
    }
}
