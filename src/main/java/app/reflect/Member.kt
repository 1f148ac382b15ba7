/*
 * A classifier that carries annotations and a displayName.
 */
package app.reflect

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KClassifier

interface Member<out T> : KAnnotatedElement, KClassifier {
    val displayName: String
}
