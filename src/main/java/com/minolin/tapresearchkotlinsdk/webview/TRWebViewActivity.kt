/*
 * Shows a survey page in a WebView inside a full-screen Activity, with a toolbar built from a JSON
 * configuration. onCreate reads the configuration and a URL from intent extras and builds the
 * toolbar and WebView. It hands the WebView to the SDK singleton as a child window and registers a
 * callback the orchestrator uses to switch the back-button mode or close the activity. Back
 * presses and the toolbar's back icon follow one rule: in close mode they run a close script in
 * the orchestrator, otherwise they show an abandon dialog. Finished pages and main-frame errors
 * are reported back to the orchestrator as a JavaScript call.
 */
package com.minolin.tapresearchkotlinsdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toolbar

import androidx.core.content.ContextCompat

import com.minolin.tapresearchkotlinsdk.R
import com.minolin.tapresearchkotlinsdk.MinoLin
import com.minolin.tapresearchkotlinsdk.models.configuration.TRConfiguration
import com.minolin.tapresearchkotlinsdk.state.TRWebViewState
import com.minolin.tapresearchkotlinsdk.utils.TapConstants

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class TRWebViewActivity : Activity() {

    companion object {
        const val MENU_REFRESH_ID = Menu.FIRST
    }

    private lateinit var webView: WebView
    /**
     * Filled only by setupConfig from the configuration extra, so that extra must be present;
     * reading config before it is set throws.
     */
    private lateinit var config: TRConfiguration
    private var surveyWallUrl: String? = null
    /**
     * Decides what back does: ShowCloseButton runs the close script, any other state opens the
     * abandon dialog.
     */
    private lateinit var backButtonState: TRWebViewState

    /**
     * Unknown keys in the configuration JSON are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /*
    Consume configuration & survey URL
     */
    private fun setupConfig() {
        intent.extras?.getString(TapConstants.CONFIGURATION_KEY)?.let {
            config = json.decodeFromString(it)
        }
        // If the extra is absent this stays null and onCreate loads no page.
        intent.extras?.getString("url")?.let {
            surveyWallUrl = it
        }
    }

    // Toolbar becomes the navigation bar
    private fun Toolbar.setupToolbar() {
        // Without a navigationBar entry the toolbar gets no title, colour, back icon or Reload
        // button.
        config.navigationBar?.let {
            title = it.title
            // parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException on a
            // string it cannot parse.
            background = ColorDrawable(Color.parseColor(it.backgroundColor))
            navigationIcon =
                ContextCompat.getDrawable(this@TRWebViewActivity, R.drawable.baseline_arrow_back_black_18)
            setNavigationOnClickListener {
                val orchestrator = MinoLin.getInstance().orchestrator
                // Same branching as onBackPressed, so the toolbar arrow and the system back key
                // behave alike.
                if (backButtonState == TRWebViewState.ShowCloseButton) {
                    orchestrator.evaluateJavascript(TapConstants.CLOSE_SURVEY_WALL)
                } else {
                    showAbandonDialog()
                }
            }

            val reloadText = TextView(this.context).apply {
                text = "Reload"
                gravity = Gravity.END
                setOnClickListener {
                    webView.reload()
                }
            }

            val layoutParams =
                Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.END
                ).apply {
                    // Gravity.END above puts Reload at the trailing edge; the 16dp margin keeps it
                    // off the edge, for example 32px at density 2.0.
                    marginEnd = dpToPx(16, reloadText.context)
                }

            reloadText.layoutParams = layoutParams

            addView(reloadText)
        }
    }

    /**
     * Scales dp by the given context's display metrics and truncates, so 16dp at density 2.625
     * gives exactly 42px.
     */
    private fun dpToPx(dp: Int, context: Context): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            context.resources.displayMetrics
        ).toInt()
    }

    // Webview itself. The new WebView is handed to the Orchestrator through its pending
    // child-window message.
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        val newWebView = WebView(this)
        newWebView.settings.javaScriptEnabled = true

        // Setting the transport's webView and sending the message is how Android's multi-window
        // WebView API attaches a new window to the WebView that asked for it.
        val message = MinoLin.getInstance().childWebViewMessage()
        (message?.obj as WebView.WebViewTransport).webView = newWebView
        message?.sendToTarget()

        newWebView.webViewClient = object : WebViewClient() {
            // On a finished page the error is null, so the last two arguments come out as the text
            // null, giving handleSurveyWallRedirect with the current URL and 'null' twice; on a
            // failure they carry the description and numeric code.
            private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                val errorCode = error?.errorCode
                val description = error?.description?.toString()?.escapeJs()
                val url = view?.url?.escapeJs()
                val js = "handleSurveyWallRedirect('$url', '$description', '$errorCode')"
                Log.d("TROrchestrator", js)
                MinoLin.getInstance().orchestrator.evaluateJavascript(js)
            }

            // Keeps page-supplied text from breaking out of the quoted JS arguments.
            private fun String.escapeJs(): String =
                replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")

            // While view.url is null nothing has loaded, so the client loads the request itself
            // and returns true; once a page exists, returning false lets the WebView navigate on
            // its own.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d("WebViewClient", "OVERRIDE URL LOADING: ${newWebView.url}")

                if (view.url != null) {
                    // Page is already loaded, no need to take control of navigation.
                    return false
                }

                // Issue the request ourselves.
                view.loadUrl(request.url.toString())
                return true
            }

            // Each completed page load reports the current URL with no error.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                sendNavigationMessage(view, null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Failures of subresources such as images or scripts are not reported; only the
                // main document's errors are.
                if (request?.isForMainFrame == true) sendNavigationMessage(view, error)
            }
        }

        // Assigned last, so webView only ever refers to a WebView whose client is already
        // installed.
        webView = newWebView
    }

    private fun configureWebView() {
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = true

        // Only a scrolling value of exactly 1 keeps the vertical bar; any other value or a missing
        // webview entry turns it off.
        webView.isVerticalScrollBarEnabled = config.webview?.scrolling == 1

        // Each frame value is dp scaled by withDensity; a missing width or height falls back to
        // MATCH_PARENT, for example width 300 at density 3.0 becomes 900px.
        webView.layoutParams = RelativeLayout.LayoutParams(
            withDensity(config.webview?.frame?.width) ?: ViewGroup.LayoutParams.MATCH_PARENT,
            withDensity(config.webview?.frame?.height) ?: ViewGroup.LayoutParams.MATCH_PARENT
        ).apply {
            leftMargin = withDensity(config.webview?.frame?.x) ?: 0
            topMargin = withDensity(config.webview?.frame?.y) ?: 0
        }
        // A background drawable is set only when a layer is configured, carrying its corner radius
        // if one is given.
        config.webview?.layer?.let { layer ->
            webView.background = GradientDrawable().apply {
                layer.cornerRadius?.let { cornerRadius = it.toFloat() }
            }
        }
    }

    private fun configureWebViewCallback() {
        // Close mode is the starting state until the orchestrator reports otherwise.
        backButtonState = TRWebViewState.ShowCloseButton
        // Serves as a message bus for commands issued from the MinoLin object to this class.
        MinoLin.getInstance().setOrchestratorWebViewCallback { state ->
            when (state) {
                is TRWebViewState.CloseWebView -> {
                    // CloseWebView is matched by type and the other two states by equality.
                    finish()
                }
                TRWebViewState.ShowAbandonButton -> {
                    Log.i("MainActivity", "init success")
                    backButtonState = TRWebViewState.ShowAbandonButton
                }
                TRWebViewState.ShowCloseButton -> {
                    Log.d("MainActivity", "Placement is Ready to be shown")
                    backButtonState = TRWebViewState.ShowCloseButton
                }
            }
        }
    }

    // Displays a dialog with the option to abandon the survey, or return to it.
    private fun showAbandonDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(config.navigationBar?.abandonNavItem?.title)
        builder.setMessage(
            config.navigationBar?.abandonNavItem?.abandonModal?.message
        )
        builder.setPositiveButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.actionTitle
        ) { _, _ ->
            val orchestrator = MinoLin.getInstance().orchestrator
            // Confirming runs the abandon script in the orchestrator; the dialog closes itself
            // when a button is clicked.
            orchestrator.evaluateJavascript(TapConstants.ABANDON_SURVEY)
        }
        // Dismissing only closes the dialog and leaves the survey page as it was.
        builder.setNegativeButton(
            config.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle
        ) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    // Converts a dp value from the configuration into pixels.
    private fun withDensity(num: Float?): Int? {
        // Uses the system Resources density rather than the activity's display metrics that dpToPx
        // reads; for example x = 10 at density 2.0 gives a 20px margin.
        val density = Resources.getSystem().displayMetrics.density
        return num?.let { (it * density).toInt() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = Toolbar(this) // render a toolbar in place of the actionbar

        // Get configuration from intent
        setupConfig()

        // Must follow setupConfig, because setupToolbar reads config.
        toolbar.setupToolbar()

        initWebView()

        configureWebViewCallback()

        // Needs the webView created by initWebView.
        configureWebView()

        // Vertical stack with the toolbar above the WebView; inside apply, setContentView resolves
        // to the Activity's method with the LinearLayout as its argument.
        LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            addView(toolbar)
            addView(webView)
            setContentView(this)
        }

        // The page starts loading only after the view hierarchy is set as content.
        surveyWallUrl?.let { webView.loadUrl(it) }
    }

    /**
     * Back never calls the default finish here; in the shown code the activity finishes only
     * through the CloseWebView callback.
     */
    override fun onBackPressed() {
        val orchestrator = MinoLin.getInstance().orchestrator
        if (backButtonState == TRWebViewState.ShowCloseButton) {
            orchestrator.evaluateJavascript(TapConstants.CLOSE_SURVEY_WALL)
        } else {
            showAbandonDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // After the super call the WebView is detached from its LinearLayout parent.
        Log.d("TRWebViewActivity", "DESTROYED!!!")
        (webView.parent as ViewGroup).removeView(webView)
    }
}
