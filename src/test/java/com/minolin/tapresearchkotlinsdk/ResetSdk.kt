package com.minolin.tapresearchkotlinsdk

import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.minolin.tapresearchkotlinsdk.storage.PlacementStorage

/**
 * Robolectric keeps static state between tests: forget the SDK's singletons and the process
 * lifecycle's observers, so that the next test starts as a new app does.
 */
fun resetSdk() {
    MinoLin::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    (PlacementStorage::class.java.getDeclaredField("placements").apply { isAccessible = true }
        .get(PlacementStorage) as MutableSet<*>).clear()
    val owner = ProcessLifecycleOwner.get()
    ProcessLifecycleOwner::class.java.getDeclaredField("registry").apply { isAccessible = true }
        .set(owner, LifecycleRegistry(owner))
}
