/*
 * Shows the URL passed in the launching intent in an in-app browser screen with back, forward,
 * refresh and close buttons. onCreate binds the views, configures the WebView and starts a 16 ms
 * Timer whose timerCallback moves a simulated progress bar. The WebViewClient restarts that timer
 * for each in-page navigation and sets pageFinished when a page completes, which lets the bar fill
 * to 100 and hide. After each finish or error, the back and forward buttons are enabled or
 * disabled from the WebView's history.
 */
package com.pelvirix.pelvirix.components.general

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
import com.pelvirix.pelvirix.setColorFilter
import java.util.Timer
import java.util.TimerTask

class WebActivity : BaseActivity(), View.OnClickListener {

    private var navigationBar: RelativeLayout? = null

    private var closeButton: Button? = null

    private var emptyLabel: TextView? = null
    private var emptyInstructionLabel: TextView? = null

    /**
     * These fields are internal so the anonymous WebViewClient and TimerTask objects below can
     * reach them.
     */
    internal var progressBar: ProgressBar? = null
    internal var webView: WebView? = null
    private var refreshButton: Button? = null
    internal var forwardButton: Button? = null
    internal var backButton: Button? = null

    internal var timer: Timer? = null
    /**
     * Shared by the timer thread and the WebView callbacks. timerCallback dereferences it with !!,
     * so it must be set before any timer is scheduled.
     */
    internal var pageFinished: Boolean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        bgView = findViewById(R.id.bg_view)

        navigationBar = findViewById(R.id.navigation_bar)
        progressBar = findViewById(R.id.progress_bar)
        backButton = findViewById(R.id.back_button)
        refreshButton = findViewById(R.id.refresh_button)
        forwardButton = findViewById(R.id.forward_button)
        closeButton = findViewById(R.id.close_button)
        webView = findViewById(R.id.web_view)
        emptyLabel = findViewById(R.id.empty_label)
        emptyInstructionLabel = findViewById(R.id.empty_instruction_label)

        backButton?.setOnClickListener(this)
        refreshButton?.setOnClickListener(this)
        forwardButton?.setOnClickListener(this)
        closeButton?.setOnClickListener(this)

        val webSettings = webView?.settings
        webSettings?.javaScriptEnabled = true
        webSettings?.domStorageEnabled = true
        webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings?.javaScriptCanOpenWindowsAutomatically = true
        webSettings?.setSupportMultipleWindows(true)
        webSettings?.loadsImagesAutomatically = true

        // Third-party cookie control exists only from Lollipop on. Older versions only have the
        // global accept switch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            @Suppress("DEPRECATION")
            CookieManager.getInstance().setAcceptCookie(true)
        }

        // A fresh view has no history, so back and forward start dimmed and disabled, while
        // refresh is always usable.
        disableButton(backButton, true)
        disableButton(forwardButton, true)
        disableButton(refreshButton, false)

        pageFinished = false
        timer = Timer()
        // The task starts with no delay and repeats every 16 ms on the Timer's own thread, not the
        // UI thread. At one step per tick, loading progress reaches the 95 cap after about 95
        // ticks, roughly 1.5 seconds.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                timerCallback()
            }
        }, 0, 16)

        webView?.webViewClient = object : WebViewClient() {
            // The link is loaded in this same view and true is returned, so navigation stays
            // inside the screen. A cancelled java.util.Timer cannot be scheduled again, so a new
            // Timer replaces the old one for the fresh progress run.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                webView?.visibility = View.VISIBLE
                progressBar?.progress = 0
                progressBar?.visibility = View.VISIBLE
                view.loadUrl(url)

                pageFinished = false
                timer?.cancel()
                timer = Timer()
                timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        timerCallback()
                    }
                }, 0, 16)

                return true
            }

            // Setting pageFinished lets the next timer ticks finish the bar. History may have
            // changed, so both navigation buttons are re-evaluated.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                pageFinished = true
                if (view.canGoBack()) {
                    disableButton(backButton, false)
                } else {
                    disableButton(backButton, true)
                }
                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }
            }

            // The web view and progress bar are hidden here. pageFinished is left unchanged, so
            // the timer keeps ticking in the loading branch.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                if (view.canGoBack()) {
                    disableButton(backButton, false)
                } else {
                    disableButton(backButton, true)
                }
                if (view.canGoForward()) {
                    disableButton(forwardButton, false)
                } else {
                    disableButton(forwardButton, true)
                }
                webView?.visibility = View.GONE
                progressBar?.progress = 0
                progressBar?.visibility = View.GONE
            }
        }


        // The URL arrives as the "target_url" string extra of the starting intent.
        val targetUrl = intent.getStringExtra("target_url")
        webView?.loadUrl(targetUrl)
    }

    override fun onDestroy() {
        super.onDestroy()
        // stop the progress timer of a page still loading, or of one that failed
        timer?.cancel()
    }

    /**
     * Buttons are told apart by view id. The refresh, back and forward buttons act on the WebView,
     * and the close button leaves the screen.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.close_button -> {
                back()
            }
            R.id.refresh_button -> {
                webView?.reload()
            }
            R.id.back_button -> {
                webView?.goBack()
            }
            R.id.forward_button -> {
                webView?.goForward()
            }
        }
    }

    /**
     * A disabled button is shown at 0.7 alpha, and an enabled one at full opacity.
     */
    internal fun disableButton(button: Button?, disable: Boolean) {
        if (disable) {
            button?.isEnabled = false
            button?.alpha = 0.7f
        } else {
            button?.isEnabled = true
            button?.alpha = 1f
        }
    }

    // Simulated progress: creeps up to 95 while loading, then runs to 100 and hides once the page has finished.
    internal fun timerCallback() {
        // After the finish, each tick adds 10. If the bar's max is 100, a bar at 95 asks for 105,
        // which the ProgressBar clamps to 100, and the next tick then hides the bar.
        if (pageFinished!!) {
            if (progressBar?.progress!! >= 100) {
                // The visibility change and the timer cancel are posted to the UI thread because
                // this method runs on the Timer thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        progressBar?.visibility = View.INVISIBLE
                        timer?.cancel()
                    }
                })
            } else {
                progressBar?.progress = progressBar?.progress!! + 10
            }
        } else {
            // While loading, the bar gains 1 per tick and is held at 95, so it never looks
            // complete before onPageFinished.
            progressBar?.let { it.progress += 1 }
            if (progressBar?.progress!! >= 95) {
                progressBar?.let { it.progress = 95 }
            }
        }
    }

    /**
     * Closing uses a slide-down exit animation while the revealed screen stays still.
     */
    override fun back() {
        super.back()
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down)
    }

    override fun setupColorsForView() {
        super.setupColorsForView()
        bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
        emptyLabel?.setTextColor(getColorWithName(this, "SecondaryText"))
        emptyInstructionLabel?.setTextColor(getColorWithName(this, "SecondaryText"))

        // mutate() gives each button its own drawable state, so tinting one background does not
        // change other views that share the same drawable.
        setColorFilter(closeButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(backButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(refreshButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
        setColorFilter(forwardButton?.background?.mutate(), getColorWithName(this, "SecondaryButton"), null)
    }
}
