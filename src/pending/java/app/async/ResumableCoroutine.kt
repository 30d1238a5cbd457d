/*
 * A coroutine that, when it completes or resumes, passes its result on to the given continuation,
 * with recoverResult turning the stored state back into a success or failure.
 */
package app.async

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.AbstractCoroutine
import kotlinx.coroutines.internal.resumeCancellableWith
import kotlinx.coroutines.recoverResult

open class ResumableCoroutine<in T>(context: CoroutineContext, @JvmField val continuation: Continuation<T>) : AbstractCoroutine<T>(context, true, true),
    CoroutineStackFrame {

    override fun afterCompletion(state: Any?) {
        // Goes through the continuation's dispatcher and can be cancelled, unlike afterResume,
        // which resumes on the current thread.
        continuation.intercepted().resumeCancellableWith(recoverResult(state, continuation))
    }

    override fun afterResume(value: Any?) {
        continuation.resumeWith(recoverResult(value, continuation))
    }

    open fun onCancelled() {}

    /**
     * Links stack traces to the caller when the continuation is itself a stack frame.
     */
    final override val callerFrame: CoroutineStackFrame?
        get() = continuation as? CoroutineStackFrame

    override fun getStackTraceElement(): StackTraceElement? = null

    final override val isScopedCoroutine: Boolean
        get() = true

}
