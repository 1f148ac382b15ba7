package ui.lifecycle

import android.view.View
import androidx.savedstate.R

/**
 * Stores the owner as a view tag under R.id.view_tree_saved_state_registry_owner, replacing any owner set earlier on
 * this view.
 */
public fun View.setViewTreeOwner(owner: ViewTreeOwner) {
    setTag(R.id.view_tree_saved_state_registry_owner, owner)
}
