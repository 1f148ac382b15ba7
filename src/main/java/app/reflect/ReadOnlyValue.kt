/*
 * An invocable whose call yields a value of type V.
 */
package app.reflect

interface ReadOnlyValue<out V> : Invocable<V>
