/*
 * Hosts the web page that drives the SDK inside a WebView and bridges it to native callbacks.
 * Construction posts configureWebView to the UI thread, which builds a fresh WebView, exposes a
 * TRJSInterface to the page under the name Android, and loads a URL built from the API token,
 * versions, user identifier and screen size. The page calls back through that interface with
 * rewards, presentation events, content states, WebView states and init payloads, while load
 * failures and console errors go to errorCallback. Native code reaches the page through
 * evaluateJavascript. WebView creation and script evaluation are both posted to the UI thread.
 */
package com.minolin.tapresearchkotlinsdk.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapresearchkotlinsdk.TRAppLifecycleObserver
import com.minolin.tapresearchkotlinsdk.MinoLin
import com.minolin.tapresearchkotlinsdk.callbacks.TRJSInterface
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRInitPayload
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.minolin.tapresearchkotlinsdk.state.TRWebViewState
import com.minolin.tapresearchkotlinsdk.utils.TapConstants
import com.minolin.tapresearchkotlinsdk.utils.TapErrorCodes

/**
 * rewardCallback and presentationCallback go to TRJSInterface unchanged and stay fixed for the
 * object's lifetime, unlike contentCallback and webViewCallback, which can be replaced later.
 */
internal class TROrchestrator(
    private val apiToken: String,
    private var userIdentifier: String?,
    private val activity: Activity,
    private val presentationCallback: (String) -> Unit,
    private val rewardCallback: (List<TRReward>) -> Unit,
    private val errorCallback: (TRError) -> Unit
) {
    /**
     * Assigned on the UI thread by configureWebView, which destroys it and builds a new WebView
     * each run; reading it before the init runnable has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var orcaWebView: WebView

    /**
     * Read at call time through internalContentCallback, so a callback set after the WebView was
     * built still receives content states.
     */
    var contentCallback: ((TRPlacement, TRContentState) -> Unit)? = null
    /**
     * Read at call time through internalWebViewCallback, in the same way as contentCallback.
     */
    var webViewCallback: ((TRWebViewState) -> Unit)? = null
    /**
     * Set by onCreateWindow; this class only stores the message, whose WebViewTransport must get a
     * new WebView before the message is sent.
     */
    var webViewMessage: Message? = null

    /**
     * This one lambda instance goes to every TRJSInterface, and it does nothing while
     * contentCallback is null.
     */
    private val internalContentCallback: (TRPlacement, TRContentState) -> Unit = { placement, state ->
        contentCallback?.invoke(placement, state)
    }

    private val internalWebViewCallback: (TRWebViewState) -> Unit = {
        webViewCallback?.invoke(it)
    }

    /**
     * Stays null until the first init payload arrives, and nothing here unregisters it.
     */
    private var appLifecycleObserver: TRAppLifecycleObserver? = null

    /**
     * Switches to the UI thread because configureWebView creates a WebView. The lifecycle
     * observer is registered on the first payload only. A changed user identifier rebuilds the
     * WebView so the new identifier is in the URL.
     */
    private val sdkInitCallback: (TRInitPayload) -> Unit = { initPayload ->
        activity.runOnUiThread {
            if (appLifecycleObserver == null) {
                appLifecycleObserver = TRAppLifecycleObserver(null).also {
                    ProcessLifecycleOwner.get().lifecycle.addObserver(it)
                    activity.application.registerComponentCallbacks(it)
                }
            }
            // Example: the page was built for identifier "a" and reports "b", so the identifier
            // becomes "b" and the WebView is rebuilt with user_identifier=b; a matching identifier
            // leaves the page alone.
            if (userIdentifier != initPayload.userIdentifier) {
                userIdentifier = initPayload.userIdentifier
                configureWebView()
            }
        }
    }

    /**
     * runOnUiThread runs configureWebView at once when the constructor is already on the UI thread
     * and queues it otherwise, so orcaWebView may not be assigned when the constructor returns.
     */
    init {
        activity.runOnUiThread {
            configureWebView()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // A rebuild destroys the old WebView, so its page, its bridge and any load still in
        // progress are discarded.
        if (this::orcaWebView.isInitialized) orcaWebView.destroy()
        orcaWebView = WebView(activity)

        var url: String?
        try {
            val applicationInfo = activity.packageManager.getApplicationInfo(
                activity.packageName, PackageManager.GET_META_DATA
            )
            // metaData is null when the manifest declares no meta-data, which gives null here
            // instead of an exception.
            var bridgeVersion: String? = applicationInfo.metaData?.getString("MinoLinBridgeVersion")
            // Unity builds send dev_platform "unity" and the manifest's MinoLinBridgeVersion.
            // Other builds send "android" and sdkVersion. A missing meta-data value falls back to
            // sdkVersion.
            val shouldAttachBridgeVersion = MinoLin.getInstance().wasBuiltWithUnity()
            if (!shouldAttachBridgeVersion) {
                bridgeVersion = MinoLin.sdkVersion
            }
            val platform = "android"
            val devPlatform = if (shouldAttachBridgeVersion) "unity" else "android"
            url = buildURL(
                platform,
                MinoLin.sdkVersion,
                devPlatform,
                bridgeVersion ?: MinoLin.sdkVersion,
            )
        } catch (e: Exception) {
            // Only missing package info and null pointers are logged and swallowed, which leaves
            // url null; any other exception propagates out of configureWebView.
            when (e) {
                is PackageManager.NameNotFoundException,
                is NullPointerException,
                    -> Log.e("TROrchestrator", "Failed to load meta-data", e)

                else -> throw e
            }
            url = null
        }

        // Configure Settings
        orcaWebView.settings.javaScriptEnabled = true
        // Every load fetches the page from the network instead of the cache.
        orcaWebView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // With multiple windows and automatic window opening enabled, window.open calls reach
        // onCreateWindow below instead of navigating this WebView.
        orcaWebView.settings.setSupportMultipleWindows(true)
        orcaWebView.settings.domStorageEnabled = true
        orcaWebView.settings.javaScriptCanOpenWindowsAutomatically = true

        // Add JavaScript Interface
        orcaWebView.addJavascriptInterface(
            TRJSInterface(
                rewardCallback,
                presentationCallback,
                internalContentCallback,
                internalWebViewCallback,
                sdkInitCallback,
            ), "Android"
        )

        // Configure WebView Client
        configureWebViewClient()

        // Configure WebView Chrome Client
        configureWebChromeClient()

        // Load URL
        url?.let {
            // Skipped when building the URL failed, which leaves a configured but blank WebView.
            orcaWebView.loadUrl(it)
        }
    }

    private fun configureWebViewClient() {
        orcaWebView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i("WebView", "Load url: $url")
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                Log.e("WebView", "onReceivedHttpError: $errorResponse")
                // Any HTTP error status, including one for a subresource, is reported under
                // NETWORK_TIMEOUT with the response object's toString as the message.
                errorCallback(
                    TRError(
                        customCode = TapErrorCodes.NETWORK_TIMEOUT.code,
                        message = "onReceivedHttpError: $errorResponse"
                    )
                )
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                super.onReceivedError(view, request, error)

                // description is a CharSequence, hence the toString below; a null error gives
                // "Unknown error".
                val description = error?.description ?: "Unknown error"

                Log.e("WebView", "onReceivedError: $description")
                errorCallback(
                    TRError(
                        customCode = TapErrorCodes.NETWORK_TIMEOUT.code,
                        message = description.toString()
                    )
                )
            }
        }
    }

    private fun configureWebChromeClient() {
        orcaWebView.webChromeClient = object : WebChromeClient() {
            // Held by the client instance, so the cooldown starts over whenever configureWebView
            // builds a new client.
            var lastErrorTime = 0L
            // Milliseconds.
            val errorCoolDown = 5000

            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                Log.d(
                    "WebChromeClient",
                    "onCreateWindow, Message.obj is WebViewTransport: ${resultMsg?.obj is WebView.WebViewTransport}"
                )
                webViewMessage = resultMsg
                // Returning true tells the WebView a window will be created; the actual creation
                // waits on whoever uses webViewMessage.
                return true
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                when (consoleMessage?.messageLevel()) {
                    ConsoleMessage.MessageLevel.ERROR -> {
                        val currentTime = System.currentTimeMillis()
                        // lastErrorTime starts at 0, so the first error is reported. Example: an
                        // error reported at t, then one at t+3000 is dropped and not even logged,
                        // and one at t+6000 is reported. An error at exactly t+5000 is also
                        // dropped.
                        if (currentTime - lastErrorTime > errorCoolDown) {
                            lastErrorTime = currentTime
                            Log.e("WebChromeClient", "JS Error: ${consoleMessage?.message()}")
                            errorCallback(
                                TRError(
                                    customCode = TapErrorCodes.UNABLE_TO_DECODE.code,
                                    message = "JS Error: ${consoleMessage?.message()}"
                                )
                            )
                        }
                    }

                    else -> null
                }
                // Returning true marks every console message as handled, whether or not it is an
                // error.
                return true
            }
        }
    }

    /**
     * Uses the system display metrics, not the activity's window. Example: 1080x2400 pixels at
     * density 2.0 gives "540.0x1200.0", since both values are floats.
     */
    private fun getDisplayDimensions(): String {
        val displayMetrics = Resources.getSystem().displayMetrics
        val height =
            displayMetrics.heightPixels / displayMetrics.density
        val width =
            displayMetrics.widthPixels / displayMetrics.density
        return "${width}x$height"
    }

    private fun buildURL(
        sdkPlatform: String,
        sdkVersion: String,
        devPlatform: String,
        devVersion: String,
    ): String {
        // Only userIdentifier is URL-encoded; the token and version strings are inserted as they
        // are.
        return "${TapConstants.BASE_URL}/?api_token=$apiToken&sdk_platform=$sdkPlatform&sdk_version=$sdkVersion&dev_platform=$devPlatform&dev_version=$devVersion&user_identifier=${Uri.encode(userIdentifier)}&display_dimensions=${getDisplayDimensions()}"
    }

    internal fun evaluateJavascript(message: String) {
        Log.d("TROrchestrator", "evaluateJavascript: $message")
        // Callers may be on any thread, since the call is posted to the UI thread. The script's
        // result is only logged, so callers get nothing back.
        activity.runOnUiThread {
            orcaWebView.evaluateJavascript(
                message
            ) { result ->
                Log.d("Evaluate JS Result", result.toString())
            }
        }
    }
}
