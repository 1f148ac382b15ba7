package app.dispatch

import zb.p0_2
import zb.w1_2

/**
 * Base class of the dispatchers that run their work through an Android Handler.
 */
sealed abstract class MainDispatcher : w1_2(), p0_2 {

}
