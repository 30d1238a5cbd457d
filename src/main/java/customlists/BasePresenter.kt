/*
 * Base for presenters over a view of type V. The protected view field starts null, and its
 * handling is left to attachView and detachView.
 */
package customlists

import app.model.Medium

/** Presents the status of one medium to the view attached to it. */
abstract class BasePresenter<V> {
    protected var view: V? = null

    abstract fun attachView(view: V)
    abstract fun detachView()
    abstract fun onDestroy()

    /** Loads what the view is to show for the medium. */
    abstract fun onMediumSelected(medium: Medium)
}
