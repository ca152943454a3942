/*
 * Each test starts from SdkTest's initialized SDK and checks one job end to end. A MinoLin call or
 * a system event goes in. The test then asserts what reached OrchestratorPage.received, the views
 * on screen and the app's callbacks. Tests idle the main looper before asserting whenever the
 * SDK's work is posted rather than done at once.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.Activity
import android.content.ComponentCallbacks2
import android.net.Uri
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.webkit.WebResourceResponse
import androidx.lifecycle.Lifecycle
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.TRReward
import com.minolin.tapresearchkotlinsdk.state.TRContentState.ContentDismissed
import com.minolin.tapresearchkotlinsdk.state.TRContentState.ContentShown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.OrchestratorPage

/** One test a job of the SDK, through MinoLin's public calls, with the stand-in page answering. */
class JobsTest : SdkTest() {
    @Test
    fun pageStartUpRegistersTheLifecycleObserverAndKeepsTheSameUsersWebView() {
        // Exactly one observer sits on the new process lifecycle that resetSdk installed, so
        // initialize added one and no more.
        assertEquals(1, process.observerCount)
        val webView = orchestrator()

        // The page reports start-up for the same user, and the SDK must keep the same WebView
        // instance.
        bridge().onAppInitialized("""{"user_identifier":"user"}""")
        idle()

        assertSame(webView, orchestrator())
    }

    @Test
    fun changingTheUserTellsThePageAndReloadsItForTheNewUser() {
        // The name holds an apostrophe and an ampersand, to check quoting in the page call and
        // encoding in the URL.
        MinoLin.setUserIdentifier("O'Brien & Sons") { errors += it }
        idle()

        // The test uses first() because the reload may add more page calls after this one.
        assertEquals("updateCurrentUser(\"O'Brien & Sons\")", told().first())
        assertEquals("O'Brien & Sons", Uri.parse(shadowOf(orchestrator()).lastLoadedUrl).getQueryParameter("user_identifier"))
    }

    @Test
    fun placementsThePageReportsReadyCanBeShown() {
        assertTrue(MinoLin.canShowContentForPlacement(DIALOG))
        assertFalse(MinoLin.canShowContentForPlacement("unknown"))
    }

    @Test
    fun showingAPlacementAsksThePage() {
        MinoLin.showContentForPlacement(DIALOG, application, contentCallback) { errors += it }

        // This is asserted without idling, so the page is asked within the call itself.
        assertEquals(listOf("showContentForPlacement('$DIALOG')"), told())
    }

    @Test
    fun showingAPlacementWithCustomParametersPassesThemAsJson() {
        val parameters = PlacementCustomParameters(mapOf("age" to "30", "name" to "O'Brien"))
        MinoLin.showContentForPlacement(DIALOG, application, contentCallback, parameters) { errors += it }
        idle()

        // The parameters travel as one JSON string inside double quotes: the inner double quotes
        // are escaped and the apostrophe passes unchanged.
        assertEquals("""showContentForPlacement('$DIALOG', "{\"age\":\"30\",\"name\":\"O'Brien\"}")""", told().first())
        // The survey window's URL carries the same JSON, unescaped.
        assertEquals(OrchestratorPage.surveyUrl(DIALOG, """{"age":"30","name":"O'Brien"}"""), OrchestratorPage.surveyWindow!!.url)
    }

    @Test
    fun contentWithoutNavigationBarIsPresentedInADialog() {
        show(DIALOG)
        val dialog = ShadowDialog.getLatestDialog()
        val attributes = dialog.window!!.attributes

        assertTrue(dialog.isShowing)
        // The portrait frame of 300 by 400 dp sets the window size; at density 2 that is 600 by
        // 800 pixels.
        assertEquals(px(300) to px(400), attributes.width to attributes.height)
        assertEquals(R.style.DialogAnimation, attributes.windowAnimations)
        // The survey WebView sits inside the dialog's own window.
        assertSame(dialog.window!!.decorView, OrchestratorPage.surveyWindow!!.rootView)
        assertEquals(OrchestratorPage.surveyUrl(DIALOG, null), OrchestratorPage.surveyWindow!!.url)

        // No survey page has finished loading here, so back closes the dialog at once, without the
        // abandon modal.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        idle()

        assertEquals("closeDialog()", told().last())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun contentWithNavigationBarIsPresentedFullScreen() {
        show(WALL)
        val screen = startRequestedActivity()
        val wall = screen.get()
        val toolbar = toolbarOf(wall)

        assertEquals("Surveys", toolbar.title)
        assertNotNull(toolbar.navigationIcon)
        // Rotating must keep the same activity and the same survey window in it.
        RuntimeEnvironment.setQualifiers("+land")
        screen.configurationChange(application.resources.configuration)
        assertSame(wall, screen.get())
        assertSame(wall.window.decorView, OrchestratorPage.surveyWindow!!.rootView)

        wall.onBackPressed()
        idle()

        assertEquals("closeSurveyWall()", told().last())
        assertTrue(wall.isFinishing)
    }

    @Test
    fun contentStatesReachTheAppsContentCallback() {
        show(DIALOG)
        // Cancelling the dialog counts as dismissing it, so the callback sees ContentShown and
        // then ContentDismissed.
        ShadowDialog.getLatestDialog().cancel()
        idle()

        assertEquals("closeDialog()", told().last())
        assertEquals(listOf(DIALOG to ContentShown, DIALOG to ContentDismissed), states)
    }

    @Test
    fun rewardsReachTheAppsRewardCallback() {
        show(DIALOG)
        surveyPageFinishes(OrchestratorPage.completionUrl(DIALOG))

        // The reward is decoded from the served JSON. Only the transaction identifier and the
        // amount were given, so the other fields stay null.
        assertEquals(listOf(TRReward(transactionIdentifier = "$DIALOG-tx", rewardAmount = 5)), rewards)
    }

    @Test
    fun processLifecycleAndCriticalMemoryReachThePage() {
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        idle()

        // Four events give four calls in this order; the list pins how each process event and trim
        // level is passed on.
        assertEquals(
            listOf("appDidBecomeActive()", "appDidEnterBackground()", "appDidEnterBackground()", "outOfMemoryWarning()"),
            told()
        )
    }

    @Test
    fun aShowingDialogIsHiddenWhileTheActivityIsPausedAndShownAgainOnResume() {
        show(DIALOG)
        val dialog = ShadowDialog.getLatestDialog()

        controller.pause()
        assertFalse(dialog.isShowing)

        controller.resume()
        assertTrue(dialog.isShowing)
        // Resume shows the dialog again at its computed size, 300 dp wide.
        assertEquals(px(300), dialog.window!!.attributes.width)
    }

    @Test
    fun pageLoadErrorsAndScriptErrorsAreLogged() {
        val webView = orchestrator()
        val client = shadowOf(webView).webViewClient
        client.onReceivedHttpError(webView, request(), WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
        client.onReceivedError(webView, request(), loadError("net down", -2))
        shadowOf(webView).webChromeClient.onConsoleMessage(
            ConsoleMessage("boom", "page.js", 1, ConsoleMessage.MessageLevel.ERROR)
        )

        // Everything is logged under the tag MinoLin: the HTTP error with a prefix, the load
        // error's description as it is, and script errors prefixed with JS Error.
        val logged = ShadowLog.getLogsForTag("MinoLin").map { it.msg }
        assertTrue(logged.any { it.startsWith("onReceivedHttpError: ") })
        assertTrue("net down" in logged)
        assertTrue("JS Error: boom" in logged)
    }
}
