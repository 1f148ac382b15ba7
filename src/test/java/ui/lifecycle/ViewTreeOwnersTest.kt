/*
 * Checks the setViewTreeOwner extension on View. The owner passed in is stored under the view tag
 * that androidx.savedstate uses for its registry owner, so ViewTreeSavedStateRegistryOwner.get
 * finds it. A second call replaces the first.
 */
package ui.lifecycle

import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.R
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewTreeOwnersTest {

    /**
     * A minimal owner. Its lifecycle never moves and its registry is never restored, since the
     * test checks only which object the view stores.
     */
    private class Owner : ViewTreeOwner, androidx.savedstate.SavedStateRegistryOwner {
        private val registry = LifecycleRegistry(this)
        private val controller = SavedStateRegistryController.create(this)
        override fun getLifecycle(): Lifecycle = registry
        override fun getSavedStateRegistry(): SavedStateRegistry = controller.savedStateRegistry
        override val savedStateRegistryOwner: SavedStateRegistry get() = savedStateRegistry
    }

    @Test
    fun ownerIsStoredUnderSavedStatesViewTreeTagAndReplacedBySetAgain() {
        val view = View(RuntimeEnvironment.getApplication())
        val first = Owner()
        val second = Owner()
        view.setViewTreeOwner(first)
        assertSame(first, view.getTag(R.id.view_tree_saved_state_registry_owner))
        view.setViewTreeOwner(second)
        assertSame(second, androidx.savedstate.ViewTreeSavedStateRegistryOwner.get(view))
    }
}
