package app.reflect

import kotlin.reflect.KAnnotatedElement as Annotated
import kotlin.reflect.KClassifier as Classifier

/**
 * Adds a display name on top of the annotation and classifier views.
 */
interface Member<out T> : Annotated, Classifier {
    val displayName: String
}
