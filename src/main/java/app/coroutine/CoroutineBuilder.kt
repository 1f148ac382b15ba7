/*
 * Builds a coroutine from a suspend lambda with a receiver, and routes interception to the
 * stdlib's own intercepted(). The suppression gives this file access to internal continuation
 * classes of the Kotlin runtime. The coroutine built here does not run until it is first resumed,
 * and its final result goes to the given completion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.intrinsics.intercepted as interceptedByContext

fun <R, T> (suspend R.() -> T).createCoroutine(
    receiver: R,
    completion: Continuation<T>
): Continuation<Unit>{
    val probeCompletion=probeCoroutineCreated(completion)
    // Compiled suspend lambdas extend BaseContinuationImpl and generate create(), which returns a
    // fresh state machine bound to receiver. Any other function object gets the hand-built
    // one-step machine below.
    return if(this is BaseContinuationImpl){
        create(receiver,probeCompletion)
    }
    else{
        val context=probeCompletion.context
        // RestrictedContinuationImpl only accepts an empty context, so the base class is chosen
        // from the completion's context.
        if(context===EmptyCoroutineContext){
            object: RestrictedContinuationImpl(probeCompletion as Continuation<Any?>){
                // 0: block not started, 1: block started, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            // A failure resumed into the unstarted coroutine is thrown here
                            // instead of running the block. Otherwise the block runs with this
                            // object as its continuation and returns either its value or the
                            // suspension marker.
                            result.getOrThrow().let {
                                (this@createCoroutine as Function2<R, Continuation<T>, Any?>).invoke(receiver,this)
                            }
                        }
                        // This branch is reached after the block suspended and later resumed this
                        // object. Its value, or its exception, becomes the coroutine's result.
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        }else{
            object: ContinuationImpl(probeCompletion as Continuation<Any?>,context){
                // 0: block not started, 1: block started, 2: completed
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                    when (label) {
                        0 -> {
                            label = 1
                            result.getOrThrow().let {
                                (this@createCoroutine as Function2<R, Continuation<T>, Any?>).invoke(receiver,this)
                            }
                        }
                        1 -> {
                            label = 2
                            result.getOrThrow()
                        }
                        else -> error("This coroutine had already completed")
                    }
            }
        }
    }
}

/**
 * Only a ContinuationImpl is wrapped by its context's interceptor; any other continuation comes
 * back unchanged.
 */
fun <T> Continuation<T>.intercepted(): Continuation<T>{
    // Kotlin 2 resolves the invisible member ContinuationImpl.intercepted() to this extension (endless
    // recursion); the stdlib's public intercepted() calls that member.
    return (this as? ContinuationImpl)?.interceptedByContext()
                            ?:this
}
