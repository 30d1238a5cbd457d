/*
 * Runs an action once, the first time every given LiveData holds a non-null value, and then
 * detaches. Each source pushes Unit into a mediator that is observed forever. The mediator's
 * observer checks all the values and, when they are ready, removes the sources and itself before
 * running the action.
 */
package app.livedata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

abstract class LiveDataUtils {
    companion object {
        /* Observează observabilele și rulează acțiunea. Observatorii sunt scoși imediat după ce dau toate valori valabile */
        @JvmStatic
        fun observeAll(liveData: Array<LiveData<*>>, action: () -> Unit) {
            val mediatorLiveData = MediatorLiveData<Unit>()
            val mediatorObserver: Observer<Unit> = object : Observer<Unit> {
                fun onReady(v: Unit) {
                    // If the sources never all hold values, the mediator and its sources stay
                    // attached.
                    if (liveData.all { it.value != null }) {
                        liveData.forEach { mediatorLiveData.removeSource(it) }
                        mediatorLiveData.removeObserver(this)
                        action.invoke()
                    }
                }

                override fun onChanged(value: Unit) {
                    onReady(value)
                }
            }

            for (liveDatum in liveData) {
                // Any change in any source only signals the mediator; the values themselves are
                // read again in onReady.
                mediatorLiveData.addSource(liveDatum, FunctionObserver<Any?> {
                    mediatorLiveData.value = Unit
                })
            }

            mediatorLiveData.observeForever(mediatorObserver)
        }
    }

    private class FunctionObserver<T>(private val function: (T?) -> Unit) : Observer<T>,
        FunctionAdapter {
        override fun onChanged(value: T) {
            function(value)
        }

        override fun getFunctionDelegate(): Function<*> = function

        /**
         * Equality follows the wrapped function, so two wrappers around the same function count as
         * the same observer; the other object must be both an Observer and a FunctionAdapter.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is Observer<*>) {
                return false
            }
            if (other !is FunctionAdapter) {
                return false
            }

            return functionDelegate == other.functionDelegate
        }

        override fun hashCode(): Int {
            return functionDelegate.hashCode()
        }
    }
}
