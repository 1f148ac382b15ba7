package app.reflect

/**
 * One bound of a type parameter, given as a classifier.
 */
interface UpperBound {

    val type: Classifier
}
