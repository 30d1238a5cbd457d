/*
 * Ties a presenter to a DialogFragment's lifecycle. The presenter is made in onCreate and attached
 * in onViewCreated. It is detached in onDestroyView and destroyed in onDestroy, so it outlives any
 * recreation of the view within one fragment.
 */
package mvp

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import customlists.BasePresenter

/** A dialog whose presenter it makes once, and which is the presenter's view while its own view stands. */
abstract class MvpFragment<V, P : BasePresenter<in V>> : DialogFragment() {
    /**
     * Set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var presenter: P

    abstract fun createPresenter(savedInstanceState: Bundle?): P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = createPresenter(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The subclass must itself implement V; the erased cast can't check that here.
        @Suppress("UNCHECKED_CAST")
        presenter.attachView(this as V)
    }

    override fun onDestroyView() {
        // Detaching before super stops the presenter from calling into views that are being torn
        // down.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        presenter.onDestroy()
        super.onDestroy()
    }
}
