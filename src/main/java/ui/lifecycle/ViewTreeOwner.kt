package ui.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry

/**
 * Extends LifecycleOwner and also exposes a SavedStateRegistry for the view tree.
 */
public interface ViewTreeOwner : LifecycleOwner {

    /**
     * Direct access to the [SavedStateRegistry] associated with this
     * [ViewTreeOwner].
     *
     * @see SavedStateRegistry
     */
    public val savedStateRegistryOwner: SavedStateRegistry
}
