package random

import java.util.Random

/**
 * Gives RandomBase a Random fetched from RandomStorage on every access.
 */
internal class PerThreadRandom : RandomBase() {
    private val randomStorage: RandomStorage = RandomStorage()
    override val random: Random
        get() = randomStorage.get()
}
