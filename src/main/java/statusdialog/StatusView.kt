/*
 * A presenter shows progress with showLoading, then reports counts through the two result methods.
 */
package statusdialog

/** A dialog that changes a medium's status: while loading, and the outcome of the changes. */
interface StatusView {
    fun showLoading()
    fun showFailureToast(countSucceeded: Int, countFailed: Int)
    fun showListChangeResult(added: Int, removed: Int)
}
