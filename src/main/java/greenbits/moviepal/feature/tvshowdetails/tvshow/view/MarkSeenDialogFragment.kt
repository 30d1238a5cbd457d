/*
 * Shows a dialog pinned to the bottom-end corner whose buttons each report one choice to an
 * optional MarkSeenListener and then dismiss it. The stored SeenStatus decides which of the two
 * mark buttons is shown and whether the seen button can be pressed; it may be set before or after
 * the view exists. The button views are lateinit and assigned during onCreateView, so the
 * visibility update may only run once they are bound. When recreated from saved state the dialog
 * closes at once, because the listener and status live only in fields.
 */
package greenbits.moviepal.feature.tvshowdetails.tvshow.view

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

class MarkSeenDialogFragment : DialogFragment() {

    private var listener: MarkSeenListener? = null
    /**
     * The default UNKNOWN shows the seen button but leaves it disabled until a real status
     * arrives.
     */
    private var seenStatus: SeenStatus = SeenStatus.UNKNOWN
    private lateinit var markAsSeenView: View
    private lateinit var markAsUnseenView: View

    interface MarkSeenListener {
        fun onMarkAllSeen()
        fun onMarkAsSeen()
        fun onMarkAsUnseen()
        fun onClose()
        fun onDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_mark_seen, container, false)
        if (savedInstanceState != null) { // restored from saved state: close instead of rebuilding
            this.dismiss()
            return view
        }
        // The window is assumed to exist here, since onCreateDialog has already built the dialog.
        requireDialog().window!!.setGravity(Gravity.BOTTOM or Gravity.END)
        bindCloseButton(view)
        bindMarkSeenButton(view)
        bindMarkUnseenButton(view)
        bindRateLaterButton(view)
        bindCancelButton(view)
        // Has to run after the bind calls above, which assign the lateinit button views it reads.
        updateMarkButtons()
        return view
    }

    private fun bindCancelButton(view: View) {
        view.findViewById<View>(R.id.button_mark_not_now).setOnClickListener {
            listener?.onDismiss()
            dismiss()
        }
    }

    private fun bindRateLaterButton(view: View) {
        view.findViewById<View>(R.id.button_rate_later).setOnClickListener {
            listener?.onMarkAllSeen()
            dismiss()
        }
    }

    private fun bindCloseButton(view: View) {
        view.findViewById<View>(R.id.button_close).setOnClickListener {
            listener?.onClose()
            dismiss()
        }
    }

    private fun bindMarkSeenButton(view: View) {
        markAsSeenView = view.findViewById<View>(R.id.button_mark_as_seen).apply {
            setOnClickListener {
                listener?.onMarkAsSeen()
                dismiss()
            }
        }
    }

    private fun bindMarkUnseenButton(view: View) {
        markAsUnseenView = view.findViewById<View>(R.id.button_mark_as_unseen).apply {
            setOnClickListener {
                listener?.onMarkAsUnseen()
                dismiss()
            }
        }
    }

    /**
     * UNKNOWN shows a disabled seen button, NOT_SEEN an enabled one, and SEEN hides it and shows
     * only the unseen button. The SEEN branch leaves the enabled flag unchanged.
     */
    private fun updateMarkButtons() {
        when (seenStatus) {
            SeenStatus.UNKNOWN -> {
                markAsSeenView.visibility = View.VISIBLE
                markAsSeenView.isEnabled = false
                markAsUnseenView.visibility = View.GONE
            }

            SeenStatus.NOT_SEEN -> {
                markAsSeenView.visibility = View.VISIBLE
                markAsSeenView.isEnabled = true
                markAsUnseenView.visibility = View.GONE
            }

            SeenStatus.SEEN -> {
                markAsSeenView.visibility = View.GONE
                markAsUnseenView.visibility = View.VISIBLE
            }
        }
    }

    fun setListener(listener: MarkSeenListener?) {
        this.listener = listener
    }

    /**
     * Before onCreateView has run, only the field is stored and onCreateView applies it later.
     * Updating the buttons then would touch unassigned lateinit views and throw.
     */
    fun setSeenStatus(value: SeenStatus) {
        seenStatus = value
        if (view != null) {
            updateMarkButtons()
        }
    }

    /**
     * create takes no arguments, so the status and listener have to be set on the returned
     * instance.
     */
    companion object FACTORY {
        fun create(): MarkSeenDialogFragment {
            return MarkSeenDialogFragment()
        }
    }
}
