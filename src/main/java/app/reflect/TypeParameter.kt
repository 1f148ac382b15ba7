package app.reflect

import kotlin.reflect.KClassifier as Classifier
import kotlin.reflect.KVariance as Variance

/**
 * A named type parameter with its bounds and variance.
 */
interface TypeParameter : Classifier {
    val name: String

    val upperBounds: List<UpperBound>

    val variance: Variance
}
