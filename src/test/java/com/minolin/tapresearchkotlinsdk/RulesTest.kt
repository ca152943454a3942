/*
 * Covers the refusals and guards behind the jobs. Null arguments are reported with their codes and
 * never forwarded to the page. Also covered: placements the page withdraws, a missing orientation,
 * the abandon modal in both presentations, survey load errors and throttled script errors.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.AlertDialog
import android.view.KeyEvent
import android.webkit.ConsoleMessage
import android.widget.ImageButton
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.utils.TapErrorCodes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.OrchestratorPage

/** The error paths and rules that the jobs rest on. */
class RulesTest : SdkTest() {
    @Test
    fun missingArgumentsAreReportedAndNothingReachesThePage() {
        // One callback collects every error, so their order in errors follows the order of the
        // calls below.
        val report = { error: TRError -> errors += error }
        val parameters = PlacementCustomParameters(mapOf("age" to "30"))
        MinoLin.setUserIdentifier(null, report)
        assertFalse(MinoLin.canShowContentForPlacement(null, report))
        MinoLin.showContentForPlacement(null, application, contentCallback, report)
        MinoLin.showContentForPlacement(DIALOG, null, contentCallback, report)
        MinoLin.showContentForPlacement(DIALOG, application, null, report)
        MinoLin.showContentForPlacement(null, application, contentCallback, parameters, report)
        MinoLin.showContentForPlacement(DIALOG, null, contentCallback, parameters, report)
        MinoLin.showContentForPlacement(DIALOG, application, null, parameters, report)
        MinoLin.showContentForPlacement(DIALOG, application, contentCallback, null, report)
        idle()

        // Position by position: 1001 for the null user, 6008 for each null tag, 6007 for each null
        // application, 6009 for each null callback and 6006 for null parameters.
        assertEquals(listOf(1001, 6008, 6008, 6007, 6009, 6008, 6007, 6009, 6006), errors.map { it.customCode })
        assertEquals(TapErrorCodes.BAD_CUSTOM_PARAMS.errorMessage(), errors.last().message)
        // No refusal sends anything to OrchestratorPage.
        assertEquals(emptyList<String>(), told())
    }

    @Test
    fun aPlacementReportedUnavailableCanNoLongerBeShown() {
        // The page withdraws DIALOG through the bridge, taking it out of the placements that can
        // be shown.
        bridge().onPlacementUnavailable(placementJson(DIALOG))

        assertFalse(MinoLin.canShowContentForPlacement(DIALOG))
        // show() passes no error callback. Only the second call, whose parameters are empty but
        // present, adds the invalid-tag error to the list.
        show(DIALOG)
        MinoLin.showContentForPlacement(DIALOG, application, contentCallback, PlacementCustomParameters(mapOf())) { errors += it }
        assertEquals(listOf(TRError(2000, "Invalid placement tag: $DIALOG")), errors)
        assertEquals(emptyList<String>(), told())
    }

    @Test
    fun aMissingOrientationIsReportedAndTheOtherOneIsUsed() {
        // LANDSCAPE_ONLY's offer has no portrait configuration, and the test runs in portrait.
        show(LANDSCAPE_ONLY)

        // Since show() passes no callback, the missing side is reported through initialize's error
        // callback; it is also sent to the page through captureSdkEvent.
        assertEquals(listOf(TRError(3000, TapErrorCodes.MISSING_ATTRIBUTE.errorMessage())), errors)
        assertTrue("captureSdkEvent(0, 0, 'null', 'true')" in told())
        val attributes = ShadowDialog.getLatestDialog().window!!.attributes
        // The landscape frame of 200 by 100 dp sizes the dialog instead.
        assertEquals(px(200) to px(100), attributes.width to attributes.height)

        controller.pause().resume()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun backOnASurveyUnderWayInADialogAsksBeforeAbandoning() {
        show(DIALOG)
        val dialog = ShadowDialog.getLatestDialog()
        val survey = OrchestratorPage.surveyWindow!!
        // An error on a sub-resource, not the main frame, must not tell the page to redirect.
        shadowOf(survey).webViewClient.onReceivedError(survey, request(forMainFrame = false), loadError("no image", -1))
        assertFalse(told().any { it.startsWith("handleSurveyWallRedirect") })
        surveyPageFinishes()
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)

        // With the page loaded, back opens the abandon modal instead of closing. The non-null
        // window token shows that the modal is attached to a window.
        dialog.dispatchKeyEvent(back)
        val modal = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(modal.window!!.attributes.token)
        assertEquals("Answers are lost.", shadowOf(modal).message)
        // Stay keeps the survey and the dialog; the second back followed by Leave abandons it.
        modal.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(dialog.isShowing)

        dialog.dispatchKeyEvent(back)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("abandonSurvey()", told().last())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun theNavigationIconOnASurveyUnderWayFullScreenAsksBeforeAbandoning() {
        show(WALL)
        val wall = startRequestedActivity().get()
        val survey = OrchestratorPage.surveyWindow!!
        shadowOf(survey).webViewClient.onReceivedError(survey, request(forMainFrame = false), loadError("no image", -1))
        assertFalse(told().any { it.startsWith("handleSurveyWallRedirect") })
        // A main-frame error does tell the page, passing the URL, the description and the code as
        // quoted strings.
        shadowOf(survey).webViewClient.onReceivedError(survey, request(), loadError("net down", -2))
        assertEquals("handleSurveyWallRedirect('${survey.url}', 'net down', '-2')", told().last())
        idle()

        val toolbar = toolbarOf(wall)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        val modal = ShadowAlertDialog.getLatestAlertDialog()
        // The modal's title comes from the abandon item's title.
        assertEquals("Leave?", shadowOf(modal).title)
        modal.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals("abandonSurvey()", told().last())
        assertTrue(wall.isFinishing)
    }

    @Test
    fun atMostOneScriptErrorIsReportedInFiveSeconds() {
        val chrome = shadowOf(orchestrator()).webChromeClient
        chrome.onConsoleMessage(ConsoleMessage("first", "page.js", 1, ConsoleMessage.MessageLevel.ERROR))
        // A second script error straight after the first is dropped, so only one is logged.
        chrome.onConsoleMessage(ConsoleMessage("second", "page.js", 2, ConsoleMessage.MessageLevel.ERROR))

        assertEquals(listOf("JS Error: first"), ShadowLog.getLogsForTag("MinoLin").map { it.msg }.filter { "JS Error" in it })
    }
}
