package ui.lifecycle

import androidx.lifecycle.q_2

/**
 * Extends q_2 and also exposes a StateRegistry for the view tree.
 */
public interface ViewTreeOwner : q_2 {

    /**
     * Direct access to the [StateRegistry] associated with this
     * [ViewTreeOwner].
     *
     * @see StateRegistry
     */
    public val savedStateRegistryOwner: StateRegistry
}
