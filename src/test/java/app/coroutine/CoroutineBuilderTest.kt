/*
 * Tests this package's createCoroutine and intercepted. Creating runs nothing; a resume with Unit
 * runs the block with "hi" as receiver and hands "hi!" to the completion. intercepted returns what
 * the context's ContinuationInterceptor makes, or the continuation itself when there is none.
 */
package app.coroutine

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test

class CoroutineBuilderTest {

    @Test
    fun blockRunsOnlyWhenResumedAndItsResultReachesTheCompletion() {
        var ran = false
        var result: Result<String>? = null
        val block: suspend String.() -> String = { ran = true; "$this!" }
        val coroutine = block.createCoroutine("hi", Continuation(EmptyCoroutineContext) { result = it })
        assertFalse(ran)
        coroutine.resume(Unit)
        assertEquals("hi!", result!!.getOrThrow())
    }

    @Test
    fun interceptedGoesThroughTheContextsInterceptor() {
        val wrapper = Continuation<Any?>(EmptyCoroutineContext) {}
        val interceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
            // The interceptor ignores its argument and always returns the fixed wrapper, so
            // assertSame passes only if intercepted hands that result back unchanged.
            @Suppress("UNCHECKED_CAST")
            override fun <T> interceptContinuation(continuation: Continuation<T>) = wrapper as Continuation<T>
        }
        val block: suspend Unit.() -> Unit = {}
        assertSame(wrapper, block.createCoroutine(Unit, Continuation(interceptor) {}).intercepted())
        val plain = Continuation<Unit>(EmptyCoroutineContext) {}
        assertSame(plain, plain.intercepted())
    }
}
