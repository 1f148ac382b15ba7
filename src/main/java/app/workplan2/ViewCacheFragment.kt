/*
 * Keeps a map of views keyed by integer for a fragment, and empties it through clearViews whenever
 * the fragment's view is destroyed.
 */
package app.workplan2

import androidx.fragment.app.Fragment
import android.view.View

open class ViewCacheFragment : Fragment() {
    @JvmField
    var views = mutableMapOf<Int, View>()
    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    open fun clearViews() {
        views.clear()
    }
}
