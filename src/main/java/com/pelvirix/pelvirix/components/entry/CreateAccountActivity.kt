/*
 * Shows the sign-up web page in a WebView with back, refresh and forward buttons and a simulated
 * progress bar, and hands the entered email back to the caller once a loaded page reports
 * completion. onCreate binds the views, configures the WebView and starts a Timer that calls
 * timerCallback every 16 ms. The WebViewClient restarts that timer on each navigation and sets
 * pageFinished, which timerCallback reads to decide whether the bar creeps toward 95 or runs to
 * 100 and hides. When a finished URL carries status=complete, the result is set and the activity
 * closes after Constants.createAccountDelay.
 */
package com.pelvirix.pelvirix.components.entry

import android.content.Intent
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Bundle
import android.os.Handler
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
import com.pelvirix.pelvirix.getColorWithName
import com.pelvirix.pelvirix.setColorFilter
import com.pelvirix.pelvirix.components.shared.BaseActivity
import java.util.Timer
import java.util.TimerTask

class CreateAccountActivity : BaseActivity(), View.OnClickListener	{
	private var titleBar: RelativeLayout? = null
	var progressBar : ProgressBar? = null
	private var backButton: Button? = null
	private var refreshButton: Button? = null
	var forwardButton: Button? = null
	private var titleLabel: TextView? = null
	private var navigationBar: RelativeLayout? = null
	var webView: WebView? = null
	/**
	 * Written on the main thread by the WebViewClient and read on the Timer thread; it is null
	 * until onCreate sets it, and timerCallback force-unwraps it.
	 */
	var pageFinished: Boolean? = null
	/**
	 * Replaced by a new Timer on every navigation, so onDestroy cancels only the current one.
	 */
	var timer: Timer? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_create_account)
		// bgView
		bgView = findViewById(R.id.bg_view)
		// titleBar
		titleBar = findViewById(R.id.title_bar)
		// navigationBar
		navigationBar = findViewById(R.id.navigation_bar)
		// progressBar
		progressBar = findViewById(R.id.progress_bar)
		// backButton
		backButton = findViewById(R.id.back_button)
		// refreshButton
		refreshButton = findViewById(R.id.refresh_button)
		// forwardButton
		forwardButton = findViewById(R.id.forward_button)
		// titleLabel
		titleLabel = findViewById(R.id.title_label)
		// webView
		webView = findViewById(R.id.web_view)


		// forwardButton
		val forwardBtn = forwardButton
		if (forwardBtn != null) {
			forwardBtn.setOnClickListener(this)
		}
		// refreshButton
		val refreshBtn = refreshButton
		if (refreshBtn != null) {
			refreshBtn.setOnClickListener(this)
		}
		// backButton
		val backBtn = backButton
		if (backBtn != null) {
			backBtn.setOnClickListener(this)
		}
		// webView
		val webSettings: WebSettings? = webView?.getSettings()
		webSettings?.setJavaScriptEnabled(true)
		webSettings?.setDomStorageEnabled(true)
		webSettings?.cacheMode = WebSettings.LOAD_DEFAULT
		webSettings?.setJavaScriptCanOpenWindowsAutomatically(true)
		webSettings?.setSupportMultipleWindows(true)
		webSettings?.setLoadsImagesAutomatically(true)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
		} else {
			CookieManager.getInstance().setAcceptCookie(true)
		}
		// Forward starts disabled because the WebView has no history yet, while refresh starts
		// enabled.
		this.disableButton(forwardButton, true)
		this.disableButton(refreshButton, false)
		this.pageFinished = false
		this.timer = Timer()
		// First tick fires at once, then every 16 ms, on the Timer's background thread rather than
		// the UI thread.
		this.timer?.schedule(object : TimerTask() {
			override fun run() {
				timerCallback()
			}
		}, 0, 16)
		// webView
		webView?.setWebViewClient(object : WebViewClient() {
			// Returning true stops the WebView from handling the URL itself, so it is loaded here
			// instead, with the bar reset to 0 and a fresh Timer, because a cancelled Timer cannot
			// be scheduled again.
			override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
				webView?.visibility = View.VISIBLE
				progressBar?.progress = 0
				progressBar?.visibility = View.VISIBLE
				view.loadUrl(url)
				pageFinished = false
				timer?.cancel()
				timer = Timer()
				timer?.schedule(object : TimerTask() {
					override fun run() {
						timerCallback()
					}
				}, 0, 16)
				return true
			}
			override fun onPageFinished(view: WebView, url: String) {
				super.onPageFinished(view, url)
				pageFinished = true;
				// Forward is enabled only while the history has an entry ahead of the current
				// page.
				if(view.canGoForward()) {
					disableButton(forwardButton, false)
				} else {
					disableButton(forwardButton, true)
				}

				// check the URL parameters for a completed sign-up
				val sanitizer: UrlQuerySanitizer =  UrlQuerySanitizer()

				// Without this the sanitizer returns no value for parameters it was not told
				// about, such as status and em; for a URL ending in ?status=complete&em=x, email
				// becomes "x".
				sanitizer.allowUnregisteredParamaters = true
				sanitizer.parseUrl(url)

				if(sanitizer.getValue("status")?.equals("complete") == true) {
					val email = sanitizer.getValue("em")
					// Handler() binds to the calling thread's looper, the main thread here; email
					// is null when the URL has no em parameter.
					Handler().postDelayed(object : Runnable {
						override fun run() {
							val intent = Intent()
									.putExtra("email", email)
							setResult(Constants.ACTIVITY_RESULT_OK, intent)
							finish()
							overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
						}
					}, Constants.createAccountDelay)

				}

			}

			override fun onReceivedError(
					view: WebView,
					errorCode: Int,
					description: String,
					failingUrl: String
			) {
				if(view.canGoForward()) {
					disableButton(forwardButton, false)
				} else {
					disableButton(forwardButton, true)
				}
				// pageFinished is not set here, so the hidden bar keeps creeping toward 95 until
				// another load finishes or onDestroy cancels the timer.
				webView?.visibility = View.GONE
				progressBar?.progress = 0
				progressBar?.visibility = View.GONE
			}
		})
		// The extra is appended verbatim, so it must carry its own leading separator.
		var urlString = resources.getString(R.string.signup_url)

		val queryString: String? = intent.getStringExtra("query_string")

		if(queryString != null) {
			urlString = urlString + queryString
		}

		this.webView?.loadUrl(urlString)

	}


	override fun onDestroy() {
		super.onDestroy()
		// stop the progress timer of a page still loading, or of one that failed
		timer?.cancel()
	}

	/**
	 * Dispatches on the clicked view's id; clicks from views with other ids are ignored.
	 */
	override fun onClick(v: View) {
		when (v.id) {
			R.id.forward_button -> {
				webView?.goForward()
			}
			R.id.refresh_button -> {
				webView?.reload()
			}
			R.id.back_button -> {
				handleBackAction()
			}
		}
	}


	private fun handleBackAction() {
		// The !! throws if webView is null; with no page to go back to, the activity itself is
		// closed.
		if (this.webView?.canGoBack()!!) {
			this.webView?.goBack()
		} else {
			this.back()
		}
	}

	/**
	 * disable true greys the button to 70% alpha and blocks clicks; false restores full alpha and
	 * clicks.
	 */
	fun disableButton(button: Button?, disable: Boolean) {
		if(disable == true) {
			button?.isEnabled = false;
			button?.alpha = 0.7f
		} else {
			button?.isEnabled = true;
			button?.alpha = 1.0f
		}
	}
	fun timerCallback() {
		// Loading: +1 per tick, capped at 95, so from 0 the cap is reached after about 95 × 16 ms
		// ≈ 1.5 s. Finished: +10 per tick; from 95 one tick reaches the bar's maximum, and the
		// next tick hides the bar and cancels the timer on the UI thread.
		if (pageFinished!!) {
			if((progressBar?.progress ?: throw NullPointerException()) >= 100) {
				runOnUiThread(object : Runnable {
					override fun run() {
						progressBar?.visibility = View.INVISIBLE
						timer?.cancel();
					}
				})
			} else {
				progressBar?.progress = (progressBar?.progress ?: 0) + 10
			}
		} else {
			progressBar?.progress = (progressBar?.progress ?: 0) + 1
			if ((progressBar?.progress ?: throw NullPointerException()) >= 95) {
				progressBar?.progress = 95
			}
		}
	}


	override fun back() {
		super.back()
		// Uses the same slide-out animation as the completion path in onPageFinished.
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
	}

	/**
	 * mutate() gives each button its own drawable state, so tinting one does not change other
	 * views that share the same background drawable.
	 */
	override fun setupColorsForView() {
		super.setupColorsForView()
		// bgView
		this.bgView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
		// webView
		this.webView?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
		// titleBar
		this.titleBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
		// navigationBar
		this.navigationBar?.setBackgroundColor(getColorWithName(this, "PrimaryBackground"))
		// backButton
		setColorFilter(this.backButton?.background
				?.mutate(),
				getColorWithName(this, "SecondaryButton"), null)
		// refreshButton
		setColorFilter(this.refreshButton?.background
				?.mutate(),
				getColorWithName(this, "SecondaryButton"), null)
		// forwardButton
		setColorFilter(this.forwardButton?.background
				?.mutate(),
				getColorWithName(this, "SecondaryButton"), null)
		// titleLabel
		this.titleLabel?.setTextColor(getColorWithName(this, "PrimaryText"))

	}

}
