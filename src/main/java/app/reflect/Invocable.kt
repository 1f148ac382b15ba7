/*
 * Something with a name that can be called with arguments to produce an R.
 */
package app.reflect

interface Invocable<out R> {

    val name: String

    fun call(vararg args: Any?): R
}
