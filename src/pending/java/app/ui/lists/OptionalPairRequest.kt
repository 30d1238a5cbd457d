/*
 * Holds a key, a required three-argument function and an optional second one, plus RatePromptState
 * defaults taken at creation.
 */
package app.ui.lists

class OptionalPairRequest(
    private val key: Any,
    private val primary: (Any?, Any?, Any?) -> Any?,
    private val secondary: ((Any?, Any?, Any?) -> Any?)? = null
) : ListRequest {
    private val defaults = RatePromptState.defaults()
}
