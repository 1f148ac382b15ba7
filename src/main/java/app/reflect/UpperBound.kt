package app.reflect

import kotlin.reflect.KClassifier as Classifier

/**
 * One bound of a type parameter, given as a classifier.
 */
interface UpperBound {

    val type: Classifier
}
