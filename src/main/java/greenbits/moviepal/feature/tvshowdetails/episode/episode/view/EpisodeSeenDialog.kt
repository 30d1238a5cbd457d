/*
 * Shows an untitled dialog, anchored to the bottom end, with delete, mark-seen, mark-unseen and
 * cancel buttons for an episode. Each button calls the optional SeenActionListener and then
 * dismisses the dialog. The status that callers pass decides which mark button shows and whether
 * mark-seen is enabled. Callers build it with newInstance, then call setListener and setStatus,
 * and setStatus may come before or after the view exists.
 */
package greenbits.moviepal.feature.tvshowdetails.episode.episode.view

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import androidx.fragment.app.DialogFragment
import greenbits.moviepal.R
import app.model.SeenStatus

class EpisodeSeenDialog : DialogFragment() {

    /**
     * Until setStatus supplies a value, UNKNOWN shows mark-seen disabled.
     */
    private var status: SeenStatus = SeenStatus.UNKNOWN
    private var listener: SeenActionListener? = null
    /**
     * Set by the bind methods during onCreateView, so updateSeenButtons must not run before then.
     */
    private lateinit var markAsSeenView: View
    private lateinit var markAsUnseenView: View

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title bar is removed here, while the dialog is built and before its content is
        // shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_seen, container, false)
        // The listener and status live only in fields, not in the saved bundle, so a restored
        // instance closes itself instead of showing default buttons.
        if (savedInstanceState != null) {
            dismiss()
            return view
        }

        // Throws if the fragment has no dialog or the dialog has no window.
        val window = requireDialog().window!!
        window.setGravity(Gravity.BOTTOM or Gravity.END)
        bindDeleteButton(view)
        bindMarkAsSeenButton(view)
        bindMarkAsUnseenButton(view)
        bindCancelButton(view)
        // Must follow both mark bindings, because it reads the views they assign.
        updateSeenButtons()
        return view
    }

    private fun bindCancelButton(view: View) {
        val cancelButton = view.findViewById<View>(R.id.seen_cancel)
        cancelButton.setOnClickListener { onCancelClick(it) }
    }

    /**
     * With no listener set, this click just closes the dialog.
     */
    private fun onCancelClick(view: View) {
        listener?.onCancel()
        dismiss()
    }

    private fun bindDeleteButton(view: View) {
        val deleteButton = view.findViewById<View>(R.id.seen_delete)
        deleteButton.setOnClickListener { onDeleteClick(it) }
    }

    private fun onDeleteClick(view: View) {
        listener?.onDelete()
        dismiss()
    }

    private fun bindMarkAsUnseenButton(view: View) {
        markAsUnseenView = view.findViewById(R.id.seen_mark_as_unseen)
        markAsUnseenView.setOnClickListener { onMarkAsUnseenClick(it) }
    }

    private fun onMarkAsUnseenClick(view: View) {
        listener?.onMarkUnseen()
        dismiss()
    }

    private fun bindMarkAsSeenButton(view: View) {
        markAsSeenView = view.findViewById(R.id.seen_mark_as_seen)
        markAsSeenView.setOnClickListener { onMarkAsSeenClick(it) }
    }

    private fun onMarkAsSeenClick(view: View) {
        listener?.onMarkSeen()
        dismiss()
    }

    private fun updateSeenButtons() {
        // For example, NOT_SEEN shows an enabled mark-seen button and hides mark-unseen.
        when (status) {
            SeenStatus.SEEN -> {
                markAsSeenView.visibility = View.GONE
                markAsUnseenView.visibility = View.VISIBLE
            }
            SeenStatus.NOT_SEEN -> {
                markAsSeenView.visibility = View.VISIBLE
                markAsSeenView.isEnabled = true
                markAsUnseenView.visibility = View.GONE
            }
            SeenStatus.UNKNOWN -> {
                markAsSeenView.visibility = View.VISIBLE
                markAsSeenView.isEnabled = false
                markAsUnseenView.visibility = View.GONE
            }
        }
    }

    interface SeenActionListener {
        fun onMarkSeen()

        fun onCancel()

        fun onMarkUnseen()

        fun onDelete()
    }

    companion object {

        fun newInstance(): EpisodeSeenDialog {
            return EpisodeSeenDialog()
        }
    }

    fun setListener(listener: SeenActionListener?) {
        this.listener = listener
    }

    fun setStatus(value: SeenStatus) {
        status = value
        // Before onCreateView the view is null, and the stored status is applied once onCreateView
        // calls updateSeenButtons.
        if (view != null) {
            updateSeenButtons()
        }
    }
}
