/*
 * A no-argument invocable that supplies a T through get() or as a function.
 */
package app.reflect

interface ValueSupplier<out T> : ReadOnlyValue<T>, () -> T {
    fun get(): T
}
