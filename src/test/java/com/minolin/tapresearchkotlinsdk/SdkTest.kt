/*
 * Gives each test a started SDK and undoes it afterwards. startSdk serves three placements and
 * initializes MinoLin on a set-up activity. resetSdk clears the singleton, the stored placements
 * and the process lifecycle. The helpers below read the page's calls, drive the survey window,
 * start the full-screen activity and build load errors.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.Activity
import android.content.res.Resources
import android.os.Looper
import android.view.ViewGroup
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Toolbar
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapresearchkotlinsdk.callbacks.TRJSInterface
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState
import com.minolin.tapresearchkotlinsdk.storage.PlacementStorage
import com.minolin.tapresearchkotlinsdk.webview.TRWebViewActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.OrchestratorPage

/**
 * Robolectric keeps static state between tests: forget the SDK's singletons, the stand-in page's
 * placements and the process lifecycle's observers, so that the next test starts as a new app does.
 */
fun resetSdk() {
    OrchestratorPage.serve()
    // Nulling the private static instance makes the next initialize create a new SDK.
    MinoLin::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (PlacementStorage::class.java.getDeclaredField("placements").apply { isAccessible = true }
        .get(PlacementStorage) as MutableSet<*>).clear()
    val owner = ProcessLifecycleOwner.get()
    // A new LifecycleRegistry drops the observers that earlier tests added, so each test's count
    // starts from zero.
    ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
        .set(owner, LifecycleRegistry(owner))
}

/**
 * An app that has started the SDK, with the stand-in page serving a dialog placement, a full-screen
 * one and one whose offer has no portrait configuration.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own resumed activity and empty
     * lists.
     */
    protected val controller = Robolectric.buildActivity(Activity::class.java).setup()
    protected val application = controller.get().application
    protected val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
    protected val errors = mutableListOf<TRError>()
    protected val rewards = mutableListOf<TRReward>()
    protected val states = mutableListOf<Pair<String?, TRContentState>>()
    /**
     * Records each state with its placement's tag, in the order the states arrive.
     */
    protected val contentCallback = { placement: TRPlacement, state: TRContentState -> states += placement.tag to state }

    @Before
    fun startSdk() {
        // DIALOG has an empty configuration and shows in a dialog, and WALL has a navigation bar
        // and shows full screen. LANDSCAPE_ONLY replaces the default offer with a landscape frame
        // alone.
        OrchestratorPage.serve(
            served(DIALOG),
            served(WALL, """{"navigation_bar":{"title":"Surveys","background_color":"#FFFFFF",$ABANDON}}"""),
            served(LANDSCAPE_ONLY, offer = """"landscape":{"webview":{"frame":{"width":200,"height":100}}}""")
        )
        MinoLin.initialize("token", "user", controller.get(), { rewards += it }, { errors += it })
        // Idling runs the page's start-up, so tests begin with their placements ready.
        idle()
    }

    @After
    fun forgetSdk() = resetSdk()

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Returns the live list, so later calls also appear in it.
     */
    protected fun told() = OrchestratorPage.received

    protected fun orchestrator() = MinoLin.getInstance().orchestrator.orcaWebView

    /**
     * This is the bridge object registered under Android, so tests can call it as the page would.
     */
    protected fun bridge() = shadowOf(orchestrator()).getJavascriptInterface("Android") as TRJSInterface

    /**
     * No error callback is passed, so a refused show adds nothing to errors.
     */
    protected fun show(tag: String) {
        MinoLin.showContentForPlacement(tag, application, contentCallback)
        idle()
    }

    /**
     * Converts dp to pixels with the device density and truncates the result: 300 dp at density
     * 1.5 is 450.
     */
    protected fun px(dp: Int) = (dp * Resources.getSystem().displayMetrics.density).toInt()

    /** The survey window's page finishes loading, after going to [url] where given. */
    protected fun surveyPageFinishes(url: String? = null) {
        val window = OrchestratorPage.surveyWindow!!
        // loadUrl only sets the window's URL here, so onPageFinished is then called by hand.
        url?.let { window.loadUrl(it) }
        shadowOf(window).webViewClient.onPageFinished(window, window.url)
        idle()
    }

    /** What the system does with the intent that the SDK started. */
    internal fun startRequestedActivity(): ActivityController<TRWebViewActivity> =
        Robolectric.buildActivity(TRWebViewActivity::class.java, shadowOf(application).nextStartedActivity).setup()

    /**
     * Assumes the content view's first child is a container whose first child is the Toolbar.
     */
    protected fun toolbarOf(activity: Activity) =
        (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as Toolbar

    protected fun request(forMainFrame: Boolean = true) = object : WebResourceRequest {
        // This is always the DIALOG survey URL, whichever window reports the error.
        override fun getUrl() = Uri.parse(OrchestratorPage.surveyUrl(DIALOG, null))
        override fun isForMainFrame() = forMainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Only the code and the description are overridden, the two values that the SDK passes on to
     * the page.
     */
    protected fun loadError(description: String, code: Int) = object : WebResourceError() {
        override fun getErrorCode() = code
        override fun getDescription() = description
    }

    companion object {
        const val DIALOG = "dialog-placement"
        const val WALL = "wall-placement"
        const val LANDSCAPE_ONLY = "landscape-only"
        const val ABANDON = """"abandon_nav_item":{"title":"Leave?","abandon_modal":{"message":"Answers are lost.",
            "action_title":"Leave","dismiss_title":"Stay"}}"""
        /**
         * Both orientations share this 300 by 400 dp frame and the abandon navigation bar.
         */
        private const val ORIENTATION = """{"webview":{"frame":{"width":300,"height":400}},"navigation_bar":{$ABANDON}}"""

        fun placementJson(tag: String, offer: String = """"portrait":$ORIENTATION,"landscape":$ORIENTATION""") =
            """{"tag":"$tag","offer":{"offer_event":{"offer_event_configuration":{$offer}}}}"""

        /**
         * A null offer keeps placementJson's default. Every reward has the tag plus -tx as its
         * transaction identifier and an amount of 5.
         */
        fun served(tag: String, configuration: String = "{}", offer: String? = null) =
            """{"placement":${offer?.let { placementJson(tag, it) } ?: placementJson(tag)},"configuration":$configuration,
            "reward":{"transaction_identifier":"$tag-tx","reward_amount":5}}"""
    }
}
