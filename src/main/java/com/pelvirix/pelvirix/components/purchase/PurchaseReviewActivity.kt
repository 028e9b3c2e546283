/*
 * Shows the document named by the "target_url" extra inside a WebView, wrapped in the Google Docs
 * viewer, and lets the user share the raw link or close the screen. The bar shows estimated
 * progress, not real load progress. A Timer ticking every 16 ms drives it. onCreate starts that
 * timer. The WebViewClient restarts it on each in-page navigation and sets pageFinished when
 * loading ends. timerCallback reads that flag to either creep toward 95 or finish and stop.
 */
package com.pelvirix.pelvirix.components.purchase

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

import com.pelvirix.pelvirix.R
import com.pelvirix.pelvirix.components.shared.BaseActivity
import com.pelvirix.pelvirix.getColorWithName

import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

class PurchaseReviewActivity : BaseActivity(), View.OnClickListener {
    private var type: String? = null
    /**
     * The unencoded target URL; onCreate wraps it for display, and handleShare sends it as is.
     */
    private var toUrl: String? = null

    private var navigationBar: RelativeLayout? = null
    private var closeButton: Button? = null
    private var shareButton: Button? = null
    private var webView: WebView? = null
    internal var progressBar: ProgressBar? = null
    private var titleLabel: TextView? = null
    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null

    /**
     * A cancelled Timer cannot be rescheduled, so a new one is made for each page load and this
     * field holds the latest.
     */
    internal var timer: Timer? = null
    /**
     * False while a page loads and true after onPageFinished; timerCallback unwraps it with !!, so
     * it must be set before any timer runs.
     */
    internal var pageFinished: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_purchase_review)

        bgView = findViewById(R.id.bg_view)
        navigationBar = findViewById(R.id.navigation_bar)
        progressBar = findViewById(R.id.progress_bar)
        closeButton = findViewById(R.id.done_button)
        shareButton = findViewById(R.id.share_button)
        webView = findViewById(R.id.web_view)
        titleLabel = findViewById(R.id.title_label)
        emptyLabel = findViewById(R.id.empty_label)
        emptyInstructionLabel = findViewById(R.id.empty_instruction_label)

        closeButton?.setOnClickListener(this)
        shareButton?.setOnClickListener(this)

        // webview config
        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.setSupportMultipleWindows(true)
        webSettings?.loadsImagesAutomatically = true
        // File URLs and file-based cross-origin access stay off; the content comes from an https
        // viewer URL.
        webSettings?.allowFileAccess = false
        webSettings?.allowFileAccessFromFileURLs = false
        webSettings?.allowUniversalAccessFromFileURLs = false

        // setAcceptThirdPartyCookies exists only from Lollipop (API 21); older versions fall back
        // to the global cookie switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        else
            CookieManager.getInstance().setAcceptCookie(true)

        // create a timer to update progress bar
        pageFinished = false
        // pageFinished is reset just above because this timer's first tick comes at delay 0 and
        // unwraps it.
        timer = Timer()
        timer!!.schedule(object : TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        webView?.webViewClient = object : WebViewClient() {
            // Handles each link navigation in this same view. It shows the view and a zeroed bar
            // again, since an earlier error may have hidden them, then loads the URL here and
            // restarts the estimate.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.visibility = View.VISIBLE
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE

                view.loadUrl(url)
                pageFinished = false
                // The old timer may be running or already stopped; either way it is cancelled and
                // replaced.
                timer?.cancel()
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        timerCallback()
                    }
                }, 0, 16)
                // Returning true marks the navigation as handled, so the WebView does not load the
                // URL a second time.
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                pageFinished = true
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                webView?.visibility = View.GONE
                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }

        toUrl = intent.getStringExtra("target_url")
        // Percent-encoding keeps the target's own ?, & and = inside the viewer's url parameter. A
        // missing extra leaves toUrl null, which URLEncoder.encode rejects with an exception.
        val url = "https://docs.google.com/gview?embedded=true&url=" + URLEncoder.encode(toUrl, "UTF-8")
        webView?.loadUrl(url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the progress timer of a page still loading, or of one that failed
        timer?.cancel()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.done_button -> back()
            R.id.share_button -> handleShare()
        }
    }

    internal fun timerCallback() {
        // Runs on the Timer's thread each tick. While loading, the bar gains 1 per tick and is
        // held at 95, which takes 95 ticks, about 1.5 s. Once the page has finished, the bar gains
        // 10 per tick. The first tick that finds 100 or more posts the hide and the cancel to the
        // UI thread. For example, at 95 one +10 tick is followed by the hiding tick.
        if (pageFinished!!) {
            if (progressBar!!.progress >= 100) {
                runOnUiThread {
                    progressBar?.visibility = View.INVISIBLE
                    timer?.cancel()
                }
            } else {
                progressBar?.let { it.progress += 10 }
            }
        } else {
            progressBar?.let {
                it.progress += 1
            }
            // Caps the estimate so the bar never looks complete before onPageFinished.
            if (progressBar!!.progress >= 95)
                progressBar?.progress = 95
        }
    }

    private fun handleShare() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, toUrl)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, null))
    }

    override fun back() {
        super.back()
        // Closing plays a slide-down exit with no entry animation for the screen underneath.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))

        webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))
        emptyLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        closeButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
        shareButton?.setTextColor(getColorWithName(this, "SecondaryButton"))
    }
}
