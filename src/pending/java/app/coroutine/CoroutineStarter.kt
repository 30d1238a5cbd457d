/*
 * Starts suspend blocks directly on the calling thread and reports how they end. startCoroutine
 * hands every outcome, immediate value or thrown exception, to the completion continuation, with
 * the coroutine's thread context installed around the start. The run functions instead return the
 * value or COROUTINE_SUSPENDED to their caller and complete the given ResumableCoroutine. They
 * differ only in whether an exceptional final state is always rethrown.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutine

import app.async.ResumableCoroutine
import app.async.ThreadContext
import app.job.CompletedExceptionally
import app.job.CoroutineMarkers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.jvm.internal.probeCoroutineResumed
import kotlinx.coroutines.DispatchException
import kotlinx.coroutines.TimeoutCancellationException

object CoroutineStarter {
    fun <R, T> startCoroutine(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>,
    ) {
        // All later resumes go through the continuation returned here, not the raw completion.
        val safeCompletion = probeCoroutineCreated(completion)
        val result =
            try {
                with(safeCompletion) {
                    val currentContext = context
                    // Restored in finally, so the thread's context is reset whether the block
                    // returns, suspends or throws.
                    val oldValue = ThreadContext.updateThreadContext(currentContext, null)
                    try {
                        probeCoroutineResumed(this)
                        block.startCoroutineUninterceptedOrReturn(receiver, this)
                    } finally {
                        ThreadContext.restoreThreadContext(currentContext, oldValue)
                    }
                }
            } catch (caught: Throwable) {
                // A DispatchException is unwrapped so the completion sees its cause.
                val e = if (caught is DispatchException) caught.cause else caught
                safeCompletion.resumeWith(Result.failure(e))
                // Returning here keeps the success path below from resuming the completion a
                // second time.
                return
            }
        // A suspended block resumes the completion itself later, so only an immediate value is
        // delivered here.
        if (result !== COROUTINE_SUSPENDED) {
            @Suppress("UNCHECKED_CAST")
            safeCompletion.resumeWith(Result.success(result as T))
        }
    }

    fun <R, T> runWithCancelOnError(
        coroutine: ResumableCoroutine<T>,
        value: R,
        block: suspend R.() -> T,
    ): Any? {
        return runAndAwait(coroutine, true, value, block)
    }

    fun <R, T> runWithoutCancelOnError(
        coroutine: ResumableCoroutine<T>,
        value: R,
        block: suspend R.() -> T,
    ): Any? {
        return runAndAwait(coroutine, false, value, block)
    }

    private fun <R, T> runAndAwait(
        coroutine: ResumableCoroutine<T>,
        alwaysRethrow: Boolean,
        value: R,
        block: suspend R.() -> T,
    ): Any? {
        var result =
            try {
                block.startCoroutineUninterceptedOrReturn(value, coroutine)
            } catch (caught: Throwable) {
                if (caught is DispatchException) {
                    failWithCause(coroutine, caught)
                } else {
                    // Other exceptions become a CompletedExceptionally value and flow into
                    // makeCompletingOnce like any result.
                    CompletedExceptionally(caught)
                }
            }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // The returned state, not the raw result, decides what the caller gets.
        val state = coroutine.makeCompletingOnce(result)
        // COMPLETING_WAITING_CHILDREN means the coroutine is still waiting on children, so the
        // caller treats it as suspended.
        if (state === CoroutineMarkers.COMPLETING_WAITING_CHILDREN) {
            return COROUTINE_SUSPENDED
        }
        coroutine.onCancelled()
        result =
            if (state is CompletedExceptionally) {
                // Example: alwaysRethrow false and the state's cause a timeout from this
                // coroutine; nothing is thrown here, so the block's own exception is thrown if it
                // had one, else its value is returned.
                if (alwaysRethrow || isForeignTimeout(coroutine, state.cause)) {
                    throw state.cause
                } else if (result is CompletedExceptionally) {
                    throw result.cause
                } else {
                    result
                }
            } else {
                // Normal states are unboxed before being returned to the caller.
                CoroutineMarkers.unboxState(state)
            }
        return result
    }

    // completes the coroutine with the dispatch failure's cause, then rethrows that cause
    private fun <T> failWithCause(coroutine: ResumableCoroutine<T>, e: DispatchException): Nothing {
        coroutine.makeCompleting(CompletedExceptionally(e.cause))
        throw e.cause
    }

    // true unless the exception is a timeout raised by this very coroutine
    private fun isForeignTimeout(coroutine: ResumableCoroutine<*>, e: Throwable): Boolean =
        e !is TimeoutCancellationException || e.coroutine !== coroutine
}
