package app.dispatch

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base class of the dispatchers that run their work through an Android Handler.
 */
@OptIn(InternalCoroutinesApi::class)
sealed abstract class MainDispatcher : MainCoroutineDispatcher(), Delay {

}
