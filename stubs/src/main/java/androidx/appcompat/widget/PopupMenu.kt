// Stand-in for AndroidX appcompat's PopupMenu (not served here): the framework popup menu.
package androidx.appcompat.widget

import android.content.Context
import android.view.View

class PopupMenu(context: Context, anchor: View) : android.widget.PopupMenu(context, anchor)
