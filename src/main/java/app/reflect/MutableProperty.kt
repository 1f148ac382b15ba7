/*
 * A property read from an instance of T, also callable as a function, with a setter operation.
 */
package app.reflect

interface MutableProperty<in T, out V> : ReadOnlyValue<V>, (T) -> V {
    fun get(instance: T): V

    val setter: MutableProperty.Setter<T, V>

    interface Setter<in T, out V> : Operation<V>, (T) -> V {

    }
}
