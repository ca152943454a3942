/*
 * Relays app and activity lifecycle events to the orchestrator as JavaScript calls, and hides a
 * dialog while its activity is paused. The process-level callbacks (resume, pause, stop, destroy)
 * and critical memory trims each evaluate a fixed script function. The activity callbacks share
 * isDialogShowing: a pause that hides a visible dialog sets it, and saved instance state carries
 * it under "dialog_state". A later activity create or resume dismisses the dialog, asks MinoLin to
 * refresh its dimensions and clears the flag, so onResume re-shows the dialog only while the flag
 * is still set.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class TRAppLifecycleObserver(private val dialog: Dialog?) : DefaultLifecycleObserver, ComponentCallbacks2, Application.ActivityLifecycleCallbacks {

    private val TAG = "TRAppLifecycleObserver"
    /**
     * Read once at construction, so MinoLin's orchestrator must already exist when this observer
     * is created.
     */
    private val orchestrator = MinoLin.getInstance().orchestrator
    /**
     * Only onActivityPaused sets this, and only if the dialog was visible; activity create and
     * resume clear it after refreshing the dialog.
     */
    private var isDialogShowing = false

    // 1. LifecycleOwner callbacks
    override fun onResume(owner: LifecycleOwner) {
        Log.d(TAG, "onResume")
        orchestrator.evaluateJavascript("appDidBecomeActive()")
        // Show the dialog when the app resumes
        if (isDialogShowing && dialog != null) {
            // Reached only if no activity create or resume has cleared the flag since the pause.
            dialog.show()
        }
    }

    override fun onPause(owner: LifecycleOwner) {
        Log.d(TAG, "onPause")
        // Pause, stop and destroy all send the same background call, so the script can receive it
        // several times for one trip to the background.
        orchestrator.evaluateJavascript("appDidEnterBackground()")
    }

    override fun onStop(owner: LifecycleOwner) {
        Log.d(TAG, "onStop")
        orchestrator.evaluateJavascript("appDidEnterBackground()")
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Log.d(TAG, "onDestroy")
        orchestrator.evaluateJavascript("appDidEnterBackground()")
    }

    // 2. ComponentCallbacks2
    override fun onConfigurationChanged(newConfig: Configuration) {
    }

    override fun onLowMemory() {
    }

    override fun onTrimMemory(level: Int) {
        // Only the running-critical level triggers the warning; every other trim level, and
        // onLowMemory, is ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            Log.d(TAG, "Critical Memory Pressure")
            orchestrator.evaluateJavascript("outOfMemoryWarning()")
        }
    }

    // 3. ActivityLifecycleCallbacks
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d(TAG, "onActivityCreated")

        if (savedInstanceState != null) {
            // Restores the value written by onActivitySaveInstanceState; if the key is missing,
            // the flag becomes false.
            isDialogShowing = savedInstanceState.getBoolean("dialog_state", false)
        }

        if (isDialogShowing && dialog != null) {
            dialog.dismiss()
            // The completion callback is empty, and clearing the flag afterwards stops onResume
            // from calling show on this dialog.
            MinoLin.getInstance().refreshDialogDimensions(dialog) {}
            isDialogShowing = false
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "onActivityStarted")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "onActivityResumed")

        // Refresh dialog dimensions if needed
        if (isDialogShowing && dialog != null) {
            dialog.dismiss()
            MinoLin.getInstance().refreshDialogDimensions(dialog) {}
            isDialogShowing = false
        }
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "onActivityPaused")

        // Hide the dialog when the app is paused (not killed)
        if (dialog != null && dialog.isShowing) {
            // The flag is set before the dismiss so later callbacks can tell that the dialog was
            // hidden here.
            isDialogShowing = true
            dialog.dismiss()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d(TAG, "onActivitySaveInstanceState")

        // Save the state of the dialog
        outState.putBoolean("dialog_state", isDialogShowing)
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(TAG, "onActivityDestroyed")

    }
}
