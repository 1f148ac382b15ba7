package ui.lifecycle

import androidx.lifecycle.LifecycleOwner
import androidx.savedstate.SavedStateRegistry as StateRegistry

/**
 * Extends LifecycleOwner and also exposes a StateRegistry for the view tree.
 */
public interface ViewTreeOwner : LifecycleOwner {

    /**
     * Direct access to the [StateRegistry] associated with this
     * [ViewTreeOwner].
     *
     * @see StateRegistry
     */
    public val savedStateRegistryOwner: StateRegistry
}
