/*
 * Keeps keyed state and exports it as a bundle. set updates the map and any flow kept under that
 * key.
 */
package app.state

import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.MutableStateFlow
import savedstate.ResultCache
import savedstate.StateRegistry

class SavedStateHandle(initialState: Map<String, Any?> = emptyMap()) {

  private val state = initialState.toMutableMap()
  private val providers = linkedMapOf<String, StateRegistry.SavedStateProvider>()
  private val liveDatas = linkedMapOf<String, MutableStateFlow<Any?>>()
  private val savedLiveDatas = linkedMapOf<String, MutableStateFlow<Any?>>()

  /**
   * Copies of the maps are iterated. The flows are copied first and the providers second, so a
   * provider's value wins when both share a key.
   */
  val savedStateProvider = StateRegistry.SavedStateProvider {
    savedLiveDatas.toMap().forEach { (key, liveData) ->
      set(key, liveData.value)
    }
    providers.toMap().forEach { (key, provider) ->
      set(key, provider.provide())
    }

    bundleOf(*state.map { (key, value) -> key to value }.toTypedArray()).also(ResultCache::validate)
  }

  fun set(key: String, value: Any?) {
    state[key] = value
    liveDatas[key]?.value = value
    savedLiveDatas[key]?.value = value
  }
}
