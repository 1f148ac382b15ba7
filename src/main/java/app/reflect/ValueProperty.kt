/*
 * Joins MutableProperty and ReadOnlyValue without adding members.
 */
package app.reflect

interface ValueProperty<T, out V> : MutableProperty<T, V>, ReadOnlyValue<V>
