/*
 * Drives the SDK through MinoLin's static calls. onCreate initializes it with this activity and
 * two printing callbacks, and changeUser forwards a new user. show asks canShowContentForPlacement
 * first and only then calls showContentForPlacement, with or without custom parameters.
 */
package example

import android.app.Activity
import android.os.Bundle
import com.minolin.tapresearchkotlinsdk.MinoLin
import com.minolin.tapresearchkotlinsdk.models.PlacementCustomParameters
import com.minolin.tapresearchkotlinsdk.models.TRPlacement
import com.minolin.tapresearchkotlinsdk.state.TRContentState

/**
 * What an app does with the SDK: start it, ask for placements, show them, and print what comes back.
 */
class ExampleActivity : Activity() {
    /**
     * One callback is shared by both show paths, so every placement's shown and dismissed states
     * print the same way.
     */
    private val contentCallback = { placement: TRPlacement, state: TRContentState ->
        println("  content callback: ${placement.tag} $state")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MinoLin.initialize(
            "example-api-token",
            "example-user",
            this,
            rewardCallback = { rewards -> println("  reward callback: $rewards") },
            errorCallback = { error -> println("  error callback: $error") }
        )
    }

    fun changeUser(userIdentifier: String) =
        MinoLin.setUserIdentifier(userIdentifier) { println("  error callback: $it") }

    fun show(tag: String, parameters: PlacementCustomParameters? = null) {
        val canShow = MinoLin.canShowContentForPlacement(tag) { println("  error callback: $it") }
        println("  canShowContentForPlacement($tag): $canShow")
        if (!canShow) return
        // A null parameters value picks the overload without them, because passing null there is
        // reported as a bad custom parameters error.
        if (parameters == null) {
            MinoLin.showContentForPlacement(tag, application, contentCallback) { println("  error callback: $it") }
        } else {
            MinoLin.showContentForPlacement(tag, application, contentCallback, parameters) {
                println("  error callback: $it")
            }
        }
    }
}
