package app.reflect

/**
 * Adds a display name on top of the annotation and classifier views.
 */
interface Member<out T> : Annotated, Classifier {
    val displayName: String
}
