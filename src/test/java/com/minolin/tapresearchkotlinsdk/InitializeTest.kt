/*
 * Checks MinoLin.initialize on its own, without SdkTest's setup. A valid call must load the
 * orchestrator URL with every query parameter and attach the JavaScript bridge. A missing token or
 * user must report an error and leave the singleton unset.
 */
package com.minolin.tapresearchkotlinsdk

import android.app.Activity
import android.content.res.Resources
import android.net.Uri
import com.minolin.tapresearchkotlinsdk.callbacks.TRJSInterface
import com.minolin.tapresearchkotlinsdk.models.TRError
import com.minolin.tapresearchkotlinsdk.utils.TapConstants
import com.minolin.tapresearchkotlinsdk.utils.TapErrorCodes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val errors = mutableListOf<TRError>()

    @After
    fun forgetSdk() = resetSdk()

    @Test
    fun initializeLoadsTheOrchestratorUrlAndAttachesTheBridge() {
        MinoLin.initialize("token-1", "user-1", activity, {}, { errors += it })

        val webView = MinoLin.getInstance().orchestrator.orcaWebView
        // Parsing the last loaded URL lets each query parameter be checked in decoded form.
        val url = Uri.parse(shadowOf(webView).lastLoadedUrl)
        val metrics = Resources.getSystem().displayMetrics
        // The base is BASE_URL plus a trailing slash; everything after the question mark is
        // compared parameter by parameter.
        assertEquals(TapConstants.BASE_URL + "/", url.toString().substringBefore("?"))
        assertEquals("token-1", url.getQueryParameter("api_token"))
        assertEquals("android", url.getQueryParameter("sdk_platform"))
        assertEquals(MinoLin.sdkVersion, url.getQueryParameter("sdk_version"))
        assertEquals("android", url.getQueryParameter("dev_platform"))
        assertEquals(MinoLin.sdkVersion, url.getQueryParameter("dev_version"))
        assertEquals("user-1", url.getQueryParameter("user_identifier"))
        // Dimensions are in dp, as width/density x height/density. An Int divided by a Float gives
        // a Float, so 480 px at density 1.5 reads 320.0.
        assertEquals(
            "${metrics.widthPixels / metrics.density}x${metrics.heightPixels / metrics.density}",
            url.getQueryParameter("display_dimensions")
        )
        // The page reaches the SDK through a TRJSInterface registered under the name Android.
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is TRJSInterface)
        assertEquals(emptyList<TRError>(), errors)
    }

    @Test
    fun initializeWithoutTokenOrUserReportsAndStartsNothing() {
        MinoLin.initialize(null, "user-1", activity, {}, { errors += it })
        // Each call fails on its own argument: the first on the token, the second on the user.
        MinoLin.initialize("token-1", null, activity, {}, { errors += it })

        assertEquals(
            listOf(
                TRError(6001, TapErrorCodes.MISSING_API_TOKEN.errorMessage()),
                TRError(1001, TapErrorCodes.MISSING_USER_IDENTIFIER.errorMessage())
            ),
            errors
        )
        // Reads the private static instance field; null means neither call created the SDK.
        assertNull(MinoLin::class.java.getDeclaredField("instance").apply { isAccessible = true }.get(null))
    }
}
