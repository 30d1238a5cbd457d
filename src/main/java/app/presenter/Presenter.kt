/*
 * Generic in the view type V, so each screen pairs its presenter with its own view interface.
 */
package app.presenter

/**
 * A screen's presenter, kept across the screen's recreation: the screen attaches itself as the
 * view when it resumes, stops the presenter when it stops, and destroys it when it finishes.
 */
interface Presenter<V> {
    fun attach(view: V)

    fun stop()

    fun destroy()
}
