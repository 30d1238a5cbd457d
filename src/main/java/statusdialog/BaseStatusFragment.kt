/*
 * Provides the base for status dialogs about one Medium. It keeps the medium and a LoadState
 * across recreation and hands the medium to the presenter in onCreate. Content is swapped inside a
 * single FrameLayout wrapper that subclasses render into. Both result callbacks here show a toast
 * and then dismiss. On first creation the medium must already be set, because only saved state
 * restores it.
 */
package statusdialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import greenbits.moviepal.R
import app.model.Medium
import app.lorlavo.support.AnalyticsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import customlists.BasePresenter
import mvp.MvpFragment

abstract class BaseStatusFragment<in T, V : StatusView, P : BasePresenter<in V>> : MvpFragment<V, P>(), StatusView {

    /**
     * Tracks which phase the dialog is in; it is saved in onSaveInstanceState, so a recreated
     * dialog resumes in the same phase.
     */
    protected enum class LoadState { LOADING, SHOWING_RESULTS, APPLYING_CHANGES }

    protected lateinit var medium: Medium
    protected lateinit var wrapper: ViewGroup

    private lateinit var analytics: FirebaseAnalytics

    protected var state: LoadState = LoadState.LOADING

    /**
     * Posted from [onCreateView] so the dismissal runs once the wrapper has been created.
     */
    private fun dismissAfterLayout() {
        dismiss()
    }

    /** Whether the dialog has nothing to ask and closes once laid out; a status with choices stays. */
    protected open fun shouldDismissAfterLayout() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = FirebaseAnalytics.getInstance(requireContext())
        // Only a recreation restores medium and state here; on first creation medium must already
        // have been assigned, or reading it below throws because it is lateinit.
        if (savedInstanceState != null) {
            medium = savedInstanceState.getSerializable("media") as Medium
            state = savedInstanceState.getSerializable(KEY_STATE) as LoadState
        }


        // Runs on every creation, including after a configuration change, so the presenter reloads
        // for the medium each time.
        presenter.onMediumSelected(medium)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        wrapper = FrameLayout(requireContext())
        if (shouldDismissAfterLayout()) {
            wrapper.post { this.dismissAfterLayout() }
        }

        return wrapper
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("media", medium)
        outState.putSerializable(KEY_STATE, state)
    }

    override fun showLoading() {
        // Clears the previous content so the spinner is the only child of wrapper.
        wrapper.removeAllViews()
        LayoutInflater.from(requireContext()).inflate(R.layout.status_loading, wrapper, false).also { loadingView ->
            wrapper.addView(loadingView)
        }
    }

    override fun showFailureToast(countSucceeded: Int, countFailed: Int) {
        Toast.makeText(requireContext(),
            requireContext().getString(R.string.statusModifyError, countSucceeded, countFailed), Toast.LENGTH_SHORT)
            .show()
        dismiss()
    }

    /**
     * Builds one toast from both counts: added=2 and removed=1 give the added line, a line break,
     * then the removed line. With both counts at zero no toast is shown, but the dialog is still
     * dismissed.
     */
    override fun showListChangeResult(added: Int, removed: Int) {
        StringBuilder().also { sb ->
            if (added > 0) {
                sb.append(requireContext().resources.getQuantityString(R.plurals.statusSuccessfullyAddedInList, added, added))
                AnalyticsLogger.logEvent(analytics, "movie_added_to_shared_list(s)", null)
            }

            if (added > 0 && removed > 0) sb.appendLine()

            if (removed > 0) {
                sb.append(requireContext().resources.getQuantityString(R.plurals.statusSuccessfullyRemovedFromList,
                    removed, removed))
                AnalyticsLogger.logEvent(analytics, "movie_removed_from_shared_list(s)", null)
            }

            if (sb.isNotEmpty()) {
                Toast.makeText(requireContext(), sb.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        dismiss()
    }

    companion object {
        const val KEY_STATE = "state"
    }
}
