/*
 * For each Result collected from a flow, it first calls applyResult and only then passes a fresh
 * loadValue() to r on createLiveData().
 */
package app.forecast

import support.Result
import kotlinx.coroutines.flow.FlowCollector

private class SourceChangeListener(
    private val c: MediaSyncViewModel,
) : FlowCollector<Result> {
    override suspend fun emit(value: Result) {
        onSourceChanged(value)
    }

    private suspend fun onSourceChanged(result: Result) {
        c.applyResult(result)
        c.createLiveData().r(c.loadValue())
    }
}
