package app.reflect

/**
 * A named type parameter with its bounds and variance.
 */
interface TypeParameter : Classifier {
    val name: String

    val upperBounds: List<UpperBound>

    val variance: Variance
}
