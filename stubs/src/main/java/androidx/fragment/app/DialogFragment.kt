// Stand-in for androidx.fragment's DialogFragment: the fragment's view goes into a framework Dialog
// that shows while the fragment is started.
package androidx.fragment.app

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup

open class DialogFragment : Fragment(), DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    var dialog: Dialog? = null
        private set
    /**
     * The flag is read only when the dialog is built, so unlike AndroidX, changing it later leaves
     * a showing dialog as it was.
     */
    var isCancelable = true
    private var themeId = 0

    open fun onCreateDialog(savedInstanceState: Bundle?): Dialog = Dialog(requireContext(), themeId)

    /**
     * The style argument is ignored, and only the theme id reaches the dialog.
     */
    fun setStyle(style: Int, theme: Int) {
        themeId = theme
    }

    companion object {
        const val STYLE_NORMAL = 0
    }

    fun requireDialog(): Dialog = dialog ?: throw IllegalStateException("DialogFragment $this does not have a Dialog.")

    open fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction().add(this, tag).commit()
    }

    open fun dismiss() {
        manager?.beginTransaction()?.remove(this)?.commit()
    }

    fun dismissAllowingStateLoss() = dismiss()

    override fun onCancel(dialog: DialogInterface) {}

    override fun onDismiss(dialog: DialogInterface) {
        if (this.dialog != null) dismiss()
    }

    internal override fun createView(container: ViewGroup?) {
        val created = onCreateDialog(null)
        dialog = created
        created.setCancelable(isCancelable)
        created.setOnCancelListener(this)
        created.setOnDismissListener(this)
        super.createView(null)
        view?.let { created.setContentView(it) }
    }

    override fun onStart() {
        super.onStart()
        dialog?.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        dialog?.let {
            dialog = null
            it.setOnDismissListener(null)
            it.dismiss()
        }
    }
}
