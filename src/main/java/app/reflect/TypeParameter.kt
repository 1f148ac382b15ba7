/*
 * Describes a type parameter by its name, upper bounds and variance.
 */
package app.reflect

import kotlin.reflect.KClassifier
import kotlin.reflect.KVariance

interface TypeParameter : KClassifier {
    val name: String

    val upperBounds: List<UpperBound>

    val variance: KVariance
}
