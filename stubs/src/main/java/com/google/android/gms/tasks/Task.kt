// Stand-in for Play services Tasks (com.google.android.gms.tasks): a result that completes once and
// calls its listeners on the main thread, as the real Task does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

open class Task<T> internal constructor() {
    private var done = false
    private var value: T? = null
    private var error: Exception? = null
    private val listeners = ArrayList<(Task<T>) -> Unit>()

    val isComplete: Boolean get() = done
    val isSuccessful: Boolean get() = done && error == null
    val exception: Exception? get() = error
    val result: T
        get() {
            error?.let { throw RuntimeExecutionException(it) }
            check(done) { "Task is not yet complete" }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

    internal fun complete(result: T?, e: Exception?) {
        val toCall = synchronized(this) {
            check(!done) { "Task is already complete" }
            done = true; value = result; error = e
            ArrayList(listeners).also { listeners.clear() }
        }
        toCall.forEach { post(it) }
    }

    private fun post(listener: (Task<T>) -> Unit) {
        Handler(Looper.getMainLooper()).post { listener(this) }
    }

    private fun listen(listener: (Task<T>) -> Unit): Task<T> {
        val now = synchronized(this) { if (!done) listeners.add(listener); done }
        if (now) post(listener)
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> = listen { listener.onComplete(it) }

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> =
        listen { if (it.isSuccessful) listener.onSuccess(it.result) }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> =
        listen { t -> t.exception?.let { listener.onFailure(it) } }
}

class RuntimeExecutionException(cause: Throwable) : RuntimeException(cause)

class TaskCompletionSource<T> {
    val task: Task<T> = Task()
    fun setResult(result: T?) = task.complete(result, null)
    fun setException(e: Exception) = task.complete(null, e)
}

object Tasks {
    @JvmStatic fun <T> forResult(result: T): Task<T> = TaskCompletionSource<T>().also { it.setResult(result) }.task
    @JvmStatic fun <T> forException(e: Exception): Task<T> = TaskCompletionSource<T>().also { it.setException(e) }.task
}
