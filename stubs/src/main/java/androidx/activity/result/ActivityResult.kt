// Stand-in for AndroidX Activity's result API (not served here): a contract turns the launcher's
// input into an intent and the activity's answer into the callback's output; the Fragment
// stand-in starts the intent and routes the answer back.
package androidx.activity.result

import android.content.Intent

class ActivityResult(val resultCode: Int, val data: Intent?)

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

/**
 * The library's launcher also has unregister and getContract.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}
