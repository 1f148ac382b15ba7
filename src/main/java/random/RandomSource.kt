package random

import b9.b_2
import java.io.Serializable

abstract class RandomSource {
    abstract fun nextInt(): Int

    /**
     * The companion is itself a RandomSource. It forwards nextInt to one instance created by
     * b_2.a.b() when the companion initializes.
     */
    companion object DefaultRandomSource : RandomSource(), Serializable {
        private val INSTANCE: RandomSource = b_2.a.b()

        override fun nextInt(): Int = INSTANCE.nextInt()
    }

}
