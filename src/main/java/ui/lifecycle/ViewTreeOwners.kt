package ui.lifecycle

import android.view.View

/**
 * Stores the owner as a view tag under SyncTask.ownerTagKey, replacing any owner set earlier on
 * this view.
 */
public fun View.setViewTreeOwner(owner: ViewTreeOwner) {
    setTag(SyncTask.ownerTagKey, owner)
}
