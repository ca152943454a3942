/*
 * Plays the example app end to end in one test: OrchestratorPage serves a dialog placement and a
 * full-screen one, and each step acts as the system or a person would. step runs one action,
 * drains the main looper and prints only the page calls that action added, so the output reads as
 * a log of cause and effect. The dialog steps finish before the wall steps start. The wall
 * activity exists only once it is built from the intent the SDK started.
 */
package example

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.os.Looper
import android.view.KeyEvent
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toolbar
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import stubs.OrchestratorPage

/**
 * Runs the example app under Robolectric with the stand-in page serving two placements, and does what the
 * system and a person do, printing each step and what came back. Run it with `mvn -B test -Pexample`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRunner {
    private val application = RuntimeEnvironment.getApplication()
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    /**
     * Counting first means only this step's calls print: with 3 calls before and 5 after, the last
     * 2 print. Idling the main looper lets posted work reach the page before that.
     */
    private fun step(what: String, action: () -> Unit) {
        println("\n$what")
        val told = OrchestratorPage.received.size
        action()
        shadowOf(Looper.getMainLooper()).idle()
        OrchestratorPage.received.drop(told).forEach { println("  page was told: $it") }
    }

    /** The survey window's page finishes loading [url], as the browser engine reports it. */
    private fun surveyPageFinishes(url: String? = null) {
        val window = OrchestratorPage.surveyWindow!!
        url?.let { window.loadUrl(it) }
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the
        // window's current URL.
        shadowOf(window).webViewClient.onPageFinished(window, window.url)
    }

    private fun pressAbandonModal(which: Int) {
        // The latest alert dialog is the modal that the back press just opened.
        val modal = ShadowAlertDialog.getLatestAlertDialog()
        println("  abandon modal: ${shadowOf(modal).title} / ${shadowOf(modal).message}")
        modal.getButton(which).performClick()
    }

    @Test
    fun run() {
        // The top-level configuration picks the presentation: DIALOG's empty one opens a dialog,
        // while WALL_CONFIGURATION has a navigation bar and opens full screen.
        OrchestratorPage.serve(placement(DIALOG, "{}", 50), placement(WALL, WALL_CONFIGURATION, 20))
        val controller = Robolectric.buildActivity(ExampleActivity::class.java)
        val app = controller.get()
        step("The app starts in the foreground and initializes the SDK; the page starts up") {
            // The process is marked resumed before setup runs onCreate, so the SDK starts with the
            // app in the foreground.
            process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
            controller.setup()
        }
        step("The app changes the user") { app.changeUser("example-user-2") }
        println("  orchestrator URL: ${shadowOf(orchestrator()).lastLoadedUrl}")
        // Nothing served this tag, so show prints false and returns.
        step("The app asks for an unknown placement") { app.show("unknown") }

        step("The app shows $DIALOG: a dialog") { app.show(DIALOG) }
        val dialog = ShadowDialog.getLatestDialog()
        println("  dialog showing: ${dialog.isShowing}, survey window: ${OrchestratorPage.surveyWindow?.url}")
        step("The activity pauses and resumes") {
            controller.pause()
            println("  dialog showing while paused: ${dialog.isShowing}")
            controller.resume()
        }
        println("  dialog showing after resume: ${dialog.isShowing}")
        step("The survey page loads") { surveyPageFinishes() }
        step("The person presses back: the abandon modal, then Stay") {
            dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            // NEGATIVE is Stay, so the survey and the dialog remain.
            pressAbandonModal(AlertDialog.BUTTON_NEGATIVE)
        }
        // Reaching the completion URL is what hands out the placement's reward.
        step("The survey reaches its completion page") { surveyPageFinishes(OrchestratorPage.completionUrl(DIALOG)) }
        step("The person presses back") { dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)) }
        println("  dialog showing: ${dialog.isShowing}")

        step("The app shows $WALL with custom parameters: full screen") {
            app.show(WALL, PlacementCustomParameters(mapOf("age" to "30", "source" to "example")))
        }
        lateinit var wall: Activity
        step("The system starts the activity that the SDK asked for") {
            // Builds whatever activity class the SDK's intent names, with that intent as its own.
            val intent = shadowOf(application).nextStartedActivity
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            wall = Robolectric.buildActivity(type, intent).setup().get()
        }
        // Assumes the content view's first child is a container whose first child is the Toolbar;
        // another layout breaks these casts.
        val toolbar = ((wall.window.decorView.findViewById<ViewGroup>(android.R.id.content)!!).getChildAt(0) as ViewGroup)
            .getChildAt(0) as Toolbar
        // The mask drops the alpha byte, so an opaque #F5F5F5 prints as F5F5F5.
        val colour = (toolbar.background as ColorDrawable).color
        val reload = (toolbar.getChildAt(toolbar.childCount - 1) as TextView).text
        println("  ${wall.javaClass.simpleName}: toolbar \"${toolbar.title}\", background #%06X, back icon: %s, \"%s\""
            .format(colour and 0xFFFFFF, toolbar.navigationIcon != null, reload))
        println("  survey window: ${OrchestratorPage.surveyWindow?.url}")
        step("The survey page loads, then the person presses back and leaves") {
            surveyPageFinishes()
            // Idling first lets the loaded page take effect, so back opens the abandon modal.
            shadowOf(Looper.getMainLooper()).idle()
            wall.onBackPressed()
            // POSITIVE is Leave, which abandons the survey and finishes the activity.
            pressAbandonModal(AlertDialog.BUTTON_POSITIVE)
        }
        println("  activity finishing: ${wall.isFinishing}")

        step("The process goes to the background and back") {
            process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
        step("The system runs short of memory") { application.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) }
    }

    private fun orchestrator() = com.minolin.tapresearchkotlinsdk.MinoLin.getInstance().orchestrator.orcaWebView

    /**
     * The portrait frame is 300 by 420 at (10, 40) and the landscape one is 420 by 300 at (40,
     * 10), each with the abandon bar. The reward's transaction identifier is the tag plus -1.
     */
    private fun placement(tag: String, configuration: String, amount: Int) = """{
        "placement":{"tag":"$tag","offer":{"offer_event":{"offer_event_configuration":{
            "portrait":{"webview":{"frame":{"x":10,"y":40,"width":300,"height":420},"scrolling":1},$ABANDON},
            "landscape":{"webview":{"frame":{"x":40,"y":10,"width":420,"height":300},"scrolling":1},$ABANDON}}}}},
        "configuration":$configuration,
        "reward":{"transaction_identifier":"$tag-1","currency_name":"Coins","reward_amount":$amount,"payout_event":"fullPayout"}}"""

    companion object {
        const val DIALOG = "dialog-placement"
        const val WALL = "wall-placement"
        /**
         * This item is used in each orientation's bar and in WALL_CONFIGURATION, so every abandon
         * modal shows the same texts.
         */
        const val ABANDON_ITEM = """"abandon_nav_item":{"title":"Leave the survey?",
            "abandon_modal":{"message":"Your answers will be lost.","action_title":"Leave","dismiss_title":"Stay"}}"""
        const val ABANDON = """"navigation_bar":{$ABANDON_ITEM}"""
        const val WALL_CONFIGURATION = """{"navigation_bar":{"title":"Surveys","background_color":"#F5F5F5",$ABANDON_ITEM},
            "webview":{"scrolling":1}}"""
    }
}
