/*
 * Joins Invocable with Kotlin's Function type, adding no members.
 */
package app.reflect

interface Operation<out R> : Invocable<R>, Function<R>
