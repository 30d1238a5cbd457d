// Stand-in for Material's BottomSheetDialog: a framework Dialog with the behavior that holds whether
// the sheet is expanded.
package com.google.android.material.bottomsheet

import android.app.Dialog
import android.content.Context
import android.widget.FrameLayout

class BottomSheetDialog(context: Context) : Dialog(context) {
    /**
     * Attached to no sheet here, unlike Material's, which moves the dialog's sheet.
     */
    val behavior = BottomSheetBehavior<FrameLayout>()
}
