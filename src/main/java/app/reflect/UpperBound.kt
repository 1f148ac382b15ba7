/*
 * Holds the classifier that bounds a type parameter from above.
 */
package app.reflect

import kotlin.reflect.KClassifier

interface UpperBound {

    val type: KClassifier
}
