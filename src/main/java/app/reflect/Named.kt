/*
 * Something with a name; it also lists the three kinds a parameter can be.
 */
package app.reflect

interface Named {

    val name: String

    enum class ParameterKind {
        INSTANCE,
        EXTENSION_RECEIVER,
        VALUE
    }
}
