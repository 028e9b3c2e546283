/*
 * Hosts a single-sign-on web page in a WebView and reports the outcome to the caller through the
 * activity result. onCreate configures the WebView for JavaScript, DOM storage, pop-up windows and
 * cookies, starts a 16 ms progress timer, installs a WebViewClient and loads the request_url
 * extra. The client keeps every navigation in this WebView and restarts the timer each time.
 * onPageFinished sets the pageFinished flag, which timerCallback reads to fill the bar. A finished
 * page with exactly "true" after its first complete= returns ACTIVITY_RESULT_OK with the URL, and
 * closing returns ACTIVITY_RESULT_ERROR.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.pelvirix.pelvirix.Constants
import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import java.util.Timer
import java.util.TimerTask
import kotlin.text.substringAfter
import kotlin.text.indexOf

class SSOLoginActivity : BaseActivity(), View.OnClickListener {

    // views
    private var titleBar: RelativeLayout? = null
    internal var webView: WebView? = null
    internal var progressBar: ProgressBar? = null
    private var closeButton: Button? = null
    private var titleLabel: TextView? = null

    // timed progress bar management
    internal var pageFinished: Boolean? = null
    /**
     * A new Timer is made per navigation because a cancelled java.util.Timer cannot schedule
     * further tasks.
     */
    internal var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sso_login)

        // view outlets
        bgView = findViewById<View>(R.id.bg_view)
        titleBar = findViewById(R.id.title_bar)
        progressBar = findViewById(R.id.progress_bar)
        closeButton = findViewById(R.id.close_button)
        titleLabel = findViewById(R.id.title_label)
        webView = findViewById(R.id.web_view)

        // button actions
        closeButton?.setOnClickListener(this)

        // configure web view
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.cacheMode = WebSettings.LOAD_DEFAULT
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        webView?.settings?.setSupportMultipleWindows(true)
        webView?.settings?.loadsImagesAutomatically = true
        // Only from API 21 is third-party cookie acceptance a per-WebView setting, so older
        // versions get only the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // start timer
        pageFinished = false
        timer = Timer()
        // While loading, each 16 ms tick adds 1, so the bar hits its 95 cap after about 95 ticks,
        // roughly 1.5 seconds.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                this@SSOLoginActivity.timerCallback()
            }
        },0,16)

        // set web view client
        webView?.webViewClient = object : WebViewClient() {

            // Loads each link itself and returns true so the WebView does not load it again; it
            // also shows a view hidden by onReceivedError and restarts the bar from 0.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                // reset progress bar
                webView?.visibility = View.VISIBLE
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE

                // open in same window
                view.loadUrl(url)

                // start timer
                pageFinished = false
                // Cancelled and replaced, since Timer.schedule throws IllegalStateException once a
                // timer is cancelled.
                timer?.cancel()
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        this@SSOLoginActivity.timerCallback()
                    }
                },0,16)

                // return
                return true

            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)

                // let the progress bar run to completion
                pageFinished = true

                // check for callback completion token
                if (url.indexOf("complete=") > -1) {
                    val token: String = url.substringAfter("complete=")
                    if (token == "true") {

                        // return success
                        val returnIntent = Intent()
                        returnIntent.putExtra("url", url)
                        setResult(Constants.ACTIVITY_RESULT_OK, returnIntent)
                        finish()
                        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)

                    }
                }

            }

            // The web view stays hidden until the next navigation through shouldOverrideUrlLoading
            // makes it visible again.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

                // hide web view, clear and hide progress bar
                webView?.visibility = View.GONE
                progressBar?.progress = 0
                progressBar?.visibility = View.GONE

            }

        }

        // read intent extras
        val stringUrl = this.intent.getStringExtra("request_url")

        // run query
        webView?.loadUrl(stringUrl)

    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the progress timer of a page still loading, or of one that failed
        timer?.cancel()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                this.back()
            }
        }
    }

    // while loading, creep up to 95; once loaded, fill to 100 quickly, then hide and stop
    internal fun timerCallback() {
        // Runs on the timer's thread. Example: a finished page at 95 gets +10, which ProgressBar
        // clamps to its default maximum of 100, and the next tick hides the bar and cancels the
        // timer.
        if (pageFinished!!) {
            if (progressBar?.progress!! >= 100) {
                runOnUiThread {
                    progressBar?.setVisibility(View.INVISIBLE)
                    timer?.cancel()
                }
            } else {
                progressBar?.progress = progressBar?.progress!! + 10
            }
        } else {
            progressBar?.progress = progressBar?.progress!! + 1
            if (progressBar?.progress!! >= 95) {
                progressBar?.progress = 95
            }
        }
    }

    /**
     * Used by the close button; it sends no data, so the caller can tell a cancelled login from a
     * completed one.
     */
    override fun back() {
        setResult(Constants.ACTIVITY_RESULT_ERROR)
        finish()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    /**
     * The close button's drawable is mutated before tinting so the filter does not change other
     * views that share its drawable state.
     */
    override fun setupColorsForView() {
        super.setupColorsForView()

        // views
        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        titleBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        setColorFilter(closeButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

    }

}
