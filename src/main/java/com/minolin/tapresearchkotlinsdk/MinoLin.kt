/*
 * Exposes a singleton SDK entry point that checks caller input, reports failures through error
 * callbacks and the log, and drives a TROrchestrator by sending it JavaScript call strings.
 * initialize must run first, because configure creates the orchestrator that every later call
 * uses. showContentForPlacement stores the application and placement, then asks the script to show
 * content. The orchestrator's presentation callback returns a configuration JSON string. That
 * string is decoded and shown either in a Dialog hosting a child WebView, when navigationBar is
 * null, or in TRWebViewActivity. Web view state callbacks update backButtonState, which the
 * dialog's back key handler reads.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.models.configuration.TRConfiguration
import com.minolin.tapresearchkotlinsdk.state.EventType
import com.minolin.tapresearchkotlinsdk.state.LogLevel
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.minolin.tapresearchkotlinsdk.state.TRWebViewState
import com.minolin.tapresearchkotlinsdk.storage.PlacementStorage
import com.minolin.tapresearchkotlinsdk.utils.TapConstants
import com.minolin.tapresearchkotlinsdk.utils.TapErrorCodes
import com.minolin.tapresearchkotlinsdk.webview.TROrchestrator
import com.minolin.tapresearchkotlinsdk.webview.TRWebViewActivity

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive

/**
 * The constructor is private, so the only instance is the one created through getInstance.
 */
class MinoLin private constructor() {
    companion object {
        val sdkVersion = "3.0.0-beta2"

        /**
         * Stays null until the first getInstance call. initialize checks it so that configuration
         * runs only once per process.
         */
        private var instance: MinoLin? = null

        /**
         * Returns the stored instance when there is one. Otherwise it builds a new instance inside
         * the companion's lock and stores it.
         */
        internal fun getInstance(): MinoLin =
            instance ?: synchronized(this) {
                MinoLin().also { instance = it }
            }

        /**
         * Checks the token first and then the user identifier. The first null one is reported to
         * errorCallback and the log, and the method returns without creating the singleton.
         */
        fun initialize(
            apiToken: String?,
            userIdentifier: String?,
            activity: Activity,
            rewardCallback: (List<TRReward>) -> Unit,
            errorCallback: (TRError) -> Unit
        ) {
            if (apiToken == null) {
                TapErrorCodes.MISSING_API_TOKEN.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }
            if (userIdentifier == null) {
                TapErrorCodes.MISSING_USER_IDENTIFIER.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }
            // Once the singleton exists, further initialize calls do nothing, even when they pass
            // a different token, activity or set of callbacks.
            if (instance == null) {
                getInstance().let {
                    Log.d(TapConstants.LOG_TAG, "Initializing MinoLin SDK")
                    it.userIdentifier = userIdentifier
                    it.configure(apiToken, userIdentifier, activity, rewardCallback, errorCallback)
                }
            }
        }

        /**
         * Needs a prior successful initialize. Otherwise orchestrator is an uninitialized lateinit
         * and reading it throws. The new identifier goes to the script as an escaped string
         * literal.
         */
        fun setUserIdentifier(userIdentifier: String?, errorCallback: (TRError) -> Unit) {
            if (userIdentifier == null) {
                TapErrorCodes.MISSING_USER_IDENTIFIER.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }
            getInstance().let {
                it.userIdentifier = userIdentifier
                it.orchestrator.evaluateJavascript("updateCurrentUser(${it.jsStringLiteral(userIdentifier)})")
            }
        }

        /**
         * Returns false for a null tag, optionally telling _errorCallback, or when the storage
         * lookup carries an error. A lookup error is only logged here and never passed to the
         * callback. Every other case returns true.
         */
        fun canShowContentForPlacement(
            placementTag: String?,
            _errorCallback: ((TRError) -> Unit)? = null
        ): Boolean {
            if (placementTag == null) {
                _errorCallback?.let {
                    TapErrorCodes.MISSING_PLACEMENT_TAG.let { error ->
                        it(
                            TRError(
                                error.code,
                                error.errorMessage()
                            )
                        )
                    }
                }
                Log.d(TapConstants.LOG_TAG, TapErrorCodes.MISSING_PLACEMENT_TAG.errorMessage())
                return false
            }
            val result = PlacementStorage.getPlacementByTag(placementTag)
            if (result.error != null) {
                Log.d(TapConstants.LOG_TAG, "canShowContentForPlacement: ${result.error}")
                return false
            }

            return true
        }

        /**
         * Shows content for a given [placementTag]
         * @param placementTag: The tag to be shown
         * @param application: Application context for the placement.
         * @param _contentCallback: Callback for state changes of a placement
         */
        fun showContentForPlacement(
            placementTag: String?,
            application: Application?,
            _contentCallback: ((TRPlacement, TRContentState) -> Unit)? = null,
            _errorCallback: ((TRError) -> Unit)? = null
        ) {
            // The checks run in a fixed order: tag, application, then content callback. The first
            // missing one is reported and ends the call. All reports go through the optional
            // _errorCallback, so with no callback they only reach the log.
            if (placementTag == null) {
                _errorCallback?.let {
                    TapErrorCodes.MISSING_PLACEMENT_TAG.let { error ->
                        it(
                            TRError(
                                error.code,
                                error.errorMessage()
                            )
                        )
                    }
                }
                Log.d(TapConstants.LOG_TAG, TapErrorCodes.MISSING_PLACEMENT_TAG.errorMessage())
                return
            }

            if (application == null) {
                _errorCallback?.let {
                    TapErrorCodes.MISSING_APPLICATION_CONTEXT.let { error ->
                        it(
                            TRError(
                                error.code,
                                error.errorMessage()
                            )
                        )
                    }
                }
                Log.d(TapConstants.LOG_TAG, TapErrorCodes.MISSING_APPLICATION_CONTEXT.errorMessage())
                return
            }

            if (_contentCallback == null) {
                _errorCallback?.let {
                    TapErrorCodes.MISSING_CONTENT_CALLBACK.let { error ->
                        it(
                            TRError(
                                error.code,
                                error.errorMessage()
                            )
                        )
                    }
                }
                Log.d(TapConstants.LOG_TAG, TapErrorCodes.MISSING_CONTENT_CALLBACK.errorMessage())
                return
            }

            // The check runs without the error callback, so the lookup error is fetched again here
            // and forwarded to _errorCallback. The storage lookup can run three times in one
            // successful call.
            if (!canShowContentForPlacement(placementTag)) {
                _errorCallback?.let { PlacementStorage.getPlacementByTag(placementTag).error?.let(it) }
                return
            }
            // The application and placement must be stored before the script is asked to show
            // content. The presentation callback that follows reads presentingApplication and
            // currentPlacement, which are lateinit.
            getInstance().let {
                it.presentingApplication = application
                it.orchestrator.contentCallback = _contentCallback
                it.currentPlacement = PlacementStorage.getPlacementByTag(placementTag)
                // The tag is wrapped in single quotes as a script string argument.
                it.orchestrator.evaluateJavascript("showContentForPlacement('${placementTag}')")
            }
        }

        /**
            * Shows content for a given [placementTag] and custom parameters [customParameters]
            * @param placementTag: The tag to be shown
            * @param application: Application context for the placement.
            * @param _contentCallback: Callback for state changes of a placement
            * @param customParameters: Custom parameters to be passed to the placement
        */
        fun showContentForPlacement(
            placementTag: String?,
            application: Application?,
            _contentCallback: ((TRPlacement, TRContentState) -> Unit)? = null,
            customParameters: PlacementCustomParameters?,
            errorCallback: (TRError) -> Unit
        ) {
            // This overload requires an error callback and also rejects null custom parameters
            // with BAD_CUSTOM_PARAMS. Its checks run in the same order as the other overload, with
            // the custom parameters checked last.
            if (placementTag == null) {
                TapErrorCodes.MISSING_PLACEMENT_TAG.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }

            if (application == null) {
                TapErrorCodes.MISSING_APPLICATION_CONTEXT.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }

            if (_contentCallback == null) {
                TapErrorCodes.MISSING_CONTENT_CALLBACK.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }

            if (customParameters == null) {
                TapErrorCodes.BAD_CUSTOM_PARAMS.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                    Log.d(TapConstants.LOG_TAG, it.errorMessage())
                }
                return
            }

            if (!canShowContentForPlacement(placementTag)) {
                PlacementStorage.getPlacementByTag(placementTag).error?.let(errorCallback)
                return
            }
            getInstance().let {
                it.presentingApplication = application
                it.orchestrator.contentCallback = _contentCallback
                it.currentPlacement = PlacementStorage.getPlacementByTag(placementTag)
                // The parameters are serialized to JSON text and then passed as a quoted script
                // string literal. The script therefore receives a string, not an object. For
                // example, {"a":1} arrives as "{\"a\":1}".
                val customParamsStr = customParameters.toJson().toString()
                Log.d("CUSTOM PARAM SHOWCONTENT EVAL JS: ", customParamsStr)
                it.orchestrator.evaluateJavascript(
                    "showContentForPlacement('$placementTag', ${it.jsStringLiteral(customParamsStr)})"
                )
            }
        }
    }

    /**
     * Assigned only in configure. Every member that evaluates JavaScript depends on it.
     */
    internal lateinit var orchestrator: TROrchestrator
    lateinit var userIdentifier: String
    /**
     * Set to ShowCloseButton whenever a dialog's web view callback is installed, then changed by
     * web view state events.
     */
    private lateinit var backButtonState: TRWebViewState
    private lateinit var presentingApplication: Application
    private lateinit var currentPlacement: TRPlacement
    /**
     * First holds the decoded presentation configuration. createDialog and refreshDialogDimensions
     * then replace it with the offer's portrait or landscape configuration.
     */
    private lateinit var currentConfiguration: TRConfiguration
    private lateinit var configurationString: String
    private lateinit var observer: TRAppLifecycleObserver

    /**
     * The orchestrator's presentation callback keeps both the raw JSON and its decoded form,
     * ignoring unknown keys, before presenting. Rewards go straight to the caller. Orchestrator
     * errors are only logged and never reach _errorCallback.
     */
    private fun configure(
        apiToken: String,
        userIdentifier: String,
        activity: Activity,
        _rewardCallback: (List<TRReward>) -> Unit,
        _errorCallback: (TRError) -> Unit
    ) {
        orchestrator = TROrchestrator(
            apiToken = apiToken,
            userIdentifier = userIdentifier,
            activity = activity,
            presentationCallback = {
                configurationString = it
                currentConfiguration = Json { ignoreUnknownKeys = true }.decodeFromString(it)
                presentContentWithConfiguration(activity, _errorCallback)
            },
            rewardCallback = {
                _rewardCallback(it)
            },
            errorCallback = {
                it.message?.let { eventDesc ->
                    Log.d(TapConstants.LOG_TAG, eventDesc)
                }
            }
        )
    }

    private fun presentContentWithConfiguration(
        activity: Activity,
        errorCallback: (TRError) -> Unit
    ) {
        // The presentation callback may arrive off the main thread, and dialog and activity work
        // has to happen on the UI thread.
        activity.runOnUiThread {
            if (currentConfiguration.navigationBar == null) {
                createDialog(activity, errorCallback)
            } else {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from an
                // Application context rather than an Activity. The raw JSON string is passed, not
                // the decoded object.
                val intent = Intent(presentingApplication, TRWebViewActivity::class.java)
                intent.putExtra(TapConstants.CONFIGURATION_KEY, configurationString)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                presentingApplication.startActivity(intent)
            }
        }
    }

    /**
     * Wraps the web view in a vertical LinearLayout so it can be added as the dialog's content
     * view.
     */
    private fun setupLayout(activity: Activity, webView: WebView): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(webView)
        }

    /**
     * Sizes and positions the dialog window from the configuration's web view frame, converting dp
     * to pixels. A missing width or height is reported as MISSING_ATTRIBUTE, and the method
     * returns before any attribute is applied. A missing x or y becomes 0. When isResize is true
     * the dialog is shown again after the change.
     */
    private fun setDialogDimensions(
        dialog: Dialog,
        webViewConfig: TRConfiguration?,
        errorCallback: (TRError) -> Unit,
        isResize: Boolean
    ) {
        // also runs even when the frame is null. In that case the width conversion yields null and
        // the MISSING_ATTRIBUTE branch ends the call.
        webViewConfig?.webview?.frame.also { frame ->
            val window = dialog.window
            val attributes = WindowManager.LayoutParams().apply {
                copyFrom(window?.attributes)
                // Anchoring to the top-start corner makes x and y offsets from the top-left of the
                // screen, not from the window's default centered position.
                gravity = Gravity.TOP or Gravity.START
            }

            attributes.width = withDensityForCoordinates(frame?.width)
                ?: return TapErrorCodes.MISSING_ATTRIBUTE.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                }
            attributes.height = withDensityForCoordinates(frame?.height)
                ?: return TapErrorCodes.MISSING_ATTRIBUTE.let {
                    errorCallback(
                        TRError(
                            it.code,
                            it.errorMessage()
                        )
                    )
                }
            attributes.x = withDensityForCoordinates(frame?.x) ?: 0
            attributes.y = withDensityForCoordinates(frame?.y) ?: 0

            Log.wtf(
                TapConstants.LOG_TAG,
                "width: ${attributes.width}, height: ${attributes.height}, x: ${attributes.x}, y: ${attributes.y}"
            )

            // The transparent background drawable replaces the dialog's default window background.
            window?.apply {
                this.attributes = attributes
                setBackgroundDrawable(getRoundedCornerDrawable())
            }
            if (isResize) {
                dialog.show()
            }
        }
    }

    /**
     * The eight radii are x and y pairs for the four corners, so every corner is rounded by 20
     * pixels. The fill is transparent.
     */
    private fun getRoundedCornerDrawable() = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        cornerRadii = FloatArray(8) { 20f }
        setColor(Color.TRANSPARENT)
    }

    /**
     * Acts only on the back key's ACTION_UP event, so one press triggers one action, and returns
     * true to consume that event. In the close state it asks the script to close. In any other
     * state it shows the abandon confirmation instead.
     */
    private fun setDialogOnBackPressed(dialog: Dialog, trConfig: TRConfiguration) {
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                if (backButtonState == TRWebViewState.ShowCloseButton) {
                    presentingApplication.unregisterActivityLifecycleCallbacks(
                        TRAppLifecycleObserver(dialog)
                    )
                    orchestrator.evaluateJavascript(TapConstants.CLOSE_DIALOG)
                } else {
                    showAbandonDialog(dialog.context, trConfig)
                }
                true
            } else false
        }
    }

    /**
     * Takes the orchestrator's pending new-window message and creates a JavaScript-enabled
     * WebView. It places that WebView in the message's WebViewTransport and sends the message,
     * which hands the new view to the web view that requested a child window. The cast throws if
     * the message object is not a WebViewTransport.
     */
    private fun initWebView(): WebView {
        val message = getInstance().childWebViewMessage()
        val createdWebView = WebView(presentingApplication).apply {
            settings.javaScriptEnabled = true
        }

        (message?.obj as WebView.WebViewTransport).webView = createdWebView
        message?.sendToTarget()

        createdWebView.webViewClient = object : WebViewClient() {
            // Reports the current URL and any error to the orchestrator's script. jsStringLiteral
            // turns null into the string "null". After a successful load the script therefore
            // receives three "null" strings, and the error code arrives as a quoted number such as
            // "-2".
            private fun sendNavigationMessage(view: WebView?, error: WebResourceError?) {
                val errorMessage = "handleSurveyWallRedirect(${jsStringLiteral(view?.url)}, ${jsStringLiteral(error?.description)}, ${jsStringLiteral(error?.errorCode)})"
                Log.d("TROrchestrator", errorMessage)
                getInstance().orchestrator.evaluateJavascript(errorMessage)
            }

            // Valid URLs are loaded into this same view, and invalid ones are ignored. Returning
            // true in both cases stops the WebView from handling navigation itself.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.d("WebViewClient", "OVERRIDE URL LOADING: ${request.url}")
                if (URLUtil.isValidUrl(request.url.toString())) {
                    view.loadUrl(request.url.toString())
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                sendNavigationMessage(view, null)
            }

            // Only main-frame failures are reported. Errors for images, scripts and other
            // subresources are ignored.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)

                if (request?.isForMainFrame == true) sendNavigationMessage(view, error)
            }
        }
        return createdWebView
    }

    /**
     * Replaces the orchestrator's single web view callback, so only the most recently created
     * dialog receives state changes. CloseWebView and ShowAbandonButton both unregister the
     * lifecycle observer. Only CloseWebView dismisses the dialog.
     */
    private fun configureWebViewCallback(dialog: Dialog, observer: TRAppLifecycleObserver) {
        backButtonState = TRWebViewState.ShowCloseButton
        getInstance().setOrchestratorWebViewCallback { state ->
            when (state) {
                is TRWebViewState.CloseWebView -> {
                    presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                    dialog.dismiss()
                }
                TRWebViewState.ShowAbandonButton -> {
                    Log.i("MainActivity", "init success")
                    presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                    backButtonState = TRWebViewState.ShowAbandonButton
                }
                TRWebViewState.ShowCloseButton -> {
                    Log.d("MainActivity", "Placement is Ready to be shown")
                    backButtonState = TRWebViewState.ShowCloseButton
                }
            }
        }
    }

    /**
     * Horizontal scrolling stays enabled. The second vertical assignment wins, so the vertical
     * scrollbar stays on only when scrolling equals 1. The MATCH_PARENT params are returned so the
     * dialog's content view uses the same params.
     */
    private fun configureWebView(webView: WebView, config: TRConfiguration?): ViewGroup.LayoutParams {
        with(webView) {
            isVerticalScrollBarEnabled = true
            isHorizontalScrollBarEnabled = true
            isVerticalScrollBarEnabled = config?.webview?.scrolling == 1
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            return layoutParams
        }
    }

    /**
     * Converts dp to pixels with the system display density and truncates toward zero. For
     * example, 100.5 at density 2.0 becomes 201. A null input stays null, which callers treat as
     * missing.
     */
    private fun withDensityForCoordinates(num: Float?) =
        num?.times(Resources.getSystem().displayMetrics.density)?.toInt()

    /**
     * JSON string encoding adds the surrounding quotes and escapes quotes, backslashes and control
     * characters. U+2028 and U+2029 are escaped too, because JSON allows them raw but older
     * JavaScript treats them as line breaks. Any value goes through toString, so a"b becomes
     * "a\"b" and 404 becomes "404".
     */
    private fun jsStringLiteral(value: Any?): String =
        JsonPrimitive(value.toString()).toString()
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    /**
     * Builds a confirmation dialog from the abandon navigation item's texts. A missing
     * configuration leaves the title, message and buttons empty. The positive button asks the
     * script to abandon the survey. The negative button closes only this confirmation and leaves
     * the content dialog open.
     */
    private fun showAbandonDialog(context: Context, config: TRConfiguration?) {
        val alertDialogBuilder = AlertDialog.Builder(context).apply {
            setTitle(config?.navigationBar?.abandonNavItem?.title)
            setMessage(config?.navigationBar?.abandonNavItem?.abandonModal?.message)
            setPositiveButton(
                config?.navigationBar?.abandonNavItem?.abandonModal?.actionTitle
            ) { _, _ ->
                getInstance().orchestrator.evaluateJavascript(
                    TapConstants.ABANDON_SURVEY
                )
            }
            setNegativeButton(
                config?.navigationBar?.abandonNavItem?.abandonModal?.dismissTitle
            ) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
        }
        val dialog = alertDialogBuilder.create()
        dialog.show()
    }

    internal fun createDialog(activity: Activity, errorCallback: (TRError) -> Unit) {
        // A missing configuration for the current orientation is reported, then the other one is used
        currentConfiguration =
            if (activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                // When falling back, the error is reported to the caller and also sent to the
                // script as an SDK event. If the other orientation is missing too, the non-null
                // assertion throws NullPointerException.
                currentPlacement.offer?.offerEvent?.offerEventConfiguration?.portrait
                    ?: TapErrorCodes.MISSING_ATTRIBUTE.let {
                        errorCallback(
                            TRError(
                                it.code,
                                it.errorMessage()
                            )
                        )
                        // The event and level are sent as enum ordinals. Reordering EventType or
                        // LogLevel changes the numbers the script receives.
                        orchestrator.evaluateJavascript(
                            "captureSdkEvent(${EventType.ERROR.ordinal}, ${LogLevel.ERROR.ordinal}, 'null', 'true')"
                        )
                        currentPlacement.offer?.offerEvent?.offerEventConfiguration?.landscape!!
                    }
            } else {
                currentPlacement.offer?.offerEvent?.offerEventConfiguration?.landscape
                    ?: TapErrorCodes.MISSING_ATTRIBUTE.let {
                        errorCallback(
                            TRError(
                                it.code,
                                it.errorMessage()
                            )
                        )
                        orchestrator.evaluateJavascript(
                            "captureSdkEvent(${EventType.ERROR.ordinal}, ${LogLevel.ERROR.ordinal}, 'null', 'true')"
                        )
                        currentPlacement.offer?.offerEvent?.offerEventConfiguration?.portrait!!
                    }
            }
        // The lifecycle observer is registered before the dialog appears, and every close path
        // unregisters it. Dimensions are applied with isResize false, so the dialog is shown
        // exactly once, at the end of this block.
        Dialog(activity).also { dialog ->
            val observer = TRAppLifecycleObserver(dialog)
            presentingApplication.registerActivityLifecycleCallbacks(observer)
            configureWebViewCallback(dialog, observer)

            setDialogOnBackPressed(dialog, currentConfiguration)
            initWebView().also { webView ->
                val layout = setupLayout(activity, webView)

                dialog.addContentView(layout, configureWebView(webView, currentConfiguration))
            }

            setDialogDimensions(dialog, currentConfiguration, errorCallback, false)

            // A touch outside the dialog cancels it. The cancel listener then unregisters the
            // observer, dismisses the dialog and tells the script the dialog closed.
            dialog.setCanceledOnTouchOutside(true)

            dialog.setOnCancelListener {
                presentingApplication.unregisterActivityLifecycleCallbacks(observer)
                dialog.dismiss()
                orchestrator.evaluateJavascript(TapConstants.CLOSE_DIALOG)
            }

            dialog.window?.setWindowAnimations(R.style.DialogAnimation)

            dialog.show()
        }
    }

    /**
     * Chooses the orientation configuration the same way createDialog does, but falls back
     * silently. It reads the orientation from the application's resources. If neither orientation
     * exists, the non-null assertion throws. isResize is true here, so the resized dialog is shown
     * again.
     */
    internal fun refreshDialogDimensions(dialog: Dialog, errorCallback: (TRError) -> Unit) {
        currentConfiguration =
            (if (presentingApplication.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                currentPlacement.offer?.offerEvent?.offerEventConfiguration?.portrait
                    ?: currentPlacement.offer?.offerEvent?.offerEventConfiguration?.landscape
            } else {
                currentPlacement.offer?.offerEvent?.offerEventConfiguration?.landscape
                    ?: currentPlacement.offer?.offerEvent?.offerEventConfiguration?.portrait
            })!!
        setDialogDimensions(dialog, currentConfiguration, errorCallback, true)
    }

    /**
     * Only one web view callback is held at a time, so each call replaces the previous one.
     */
    internal fun setOrchestratorWebViewCallback(webViewCallback: (TRWebViewState) -> Unit) {
        getInstance().orchestrator.webViewCallback = webViewCallback
    }

    /**
     * Holds the pending child-window message that initWebView consumes.
     */
    internal fun childWebViewMessage() = getInstance().orchestrator.webViewMessage

    /**
     * Reports whether the named player class can be loaded on the classpath. A
     * ClassNotFoundException means false.
     */
    internal fun wasBuiltWithUnity(): Boolean {
        return try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }
}
