// Stand-in for AndroidX appcompat's SwitchCompat (not served here): the framework switch.
package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.Switch

class SwitchCompat @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : Switch(context, attrs)
