/*
 * Holds a key, two required three-argument functions and an optional third one, which defaults to
 * null.
 */
package app.ui.lists

class TripleSlotRequest(
    private val key: Any,
    private val first: (Any?, Any?, Any?) -> Any?,
    private val second: (Any?, Any?, Any?) -> Any?,
    private val third: ((Any?, Any?, Any?) -> Any?)? = null
) : SlotRequest
