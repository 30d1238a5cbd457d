// Stand-in for androidx.preference's preferences: each one keeps its value in the default
// preferences under its key (the default value is stored when nothing is yet), shows as one row of
// its PreferenceFragmentCompat and answers a click as the real ones do: a switch asks its change
// listener before it flips, a list asks which entry, a nested screen is handed to the host.
package androidx.preference

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.app.AlertDialog

open class Preference(val context: Context) {
    fun interface OnPreferenceChangeListener {
        fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean
    }

    fun interface OnPreferenceClickListener {
        fun onPreferenceClick(preference: Preference): Boolean
    }

    var key: String? = null
    var title: CharSequence? = null
        set(value) { field = value; notifyChanged() }
    var summary: CharSequence? = null
        set(value) { field = value; notifyChanged() }
    var icon: Drawable? = null
        set(value) { field = value; notifyChanged() }
    private var onPreferenceChangeListener: OnPreferenceChangeListener? = null
    private var onPreferenceClickListener: OnPreferenceClickListener? = null
    internal var defaultValue: Any? = null
    internal var fragment: PreferenceFragmentCompat? = null
    internal var onChanged: (() -> Unit)? = null

    fun setOnPreferenceChangeListener(listener: OnPreferenceChangeListener?) {
        onPreferenceChangeListener = listener
    }

    fun setOnPreferenceClickListener(listener: OnPreferenceClickListener?) {
        onPreferenceClickListener = listener
    }

    fun setSummary(resId: Int) {
        summary = context.getText(resId)
    }

    protected val preferences get() = PreferenceManager.getDefaultSharedPreferences(context)

    protected fun notifyChanged() = onChanged?.invoke()

    fun callChangeListener(newValue: Any?): Boolean = onPreferenceChangeListener?.onPreferenceChange(this, newValue) ?: true

    /** Reads the stored value once the preference is on a screen. */
    internal open fun onAttached() {}

    protected open fun onClick() {}

    /**
     * There is no enabled check here, unlike androidx, where a disabled preference ignores clicks.
     */
    fun performClick() {
        onClick()
        if (onPreferenceClickListener?.onPreferenceClick(this) == true) return
        fragment?.onPreferenceTreeClick(this)
    }
}

open class PreferenceGroup(context: Context) : Preference(context) {
    internal val children = ArrayList<Preference>()

    val preferenceCount: Int get() = children.size

    fun getPreference(index: Int): Preference = children[index]

    /**
     * Only the children's keys match here, while androidx's findPreference also returns the group
     * itself when its own key matches.
     */
    fun <T : Preference> findPreference(key: CharSequence): T? {
        for (child in children) {
            @Suppress("UNCHECKED_CAST")
            if (child.key == key.toString()) return child as T
            if (child is PreferenceGroup) child.findPreference<T>(key)?.let { return it }
        }
        return null
    }
}

class PreferenceScreen(context: Context) : PreferenceGroup(context)

open class SwitchPreference(context: Context) : Preference(context) {
    var isChecked = false
        set(value) {
            field = value
            key?.let { preferences.edit().putBoolean(it, value).apply() }
            notifyChanged()
        }

    override fun onAttached() {
        val stored = key?.takeIf { preferences.contains(it) }?.let { preferences.getBoolean(it, false) }
        isChecked = stored ?: (defaultValue?.toString()?.toBoolean() ?: false)
    }

    override fun onClick() {
        val newValue = !isChecked
        if (callChangeListener(newValue)) isChecked = newValue
    }
}

open class ListPreference(context: Context) : Preference(context) {
    var entries: Array<CharSequence> = emptyArray()
    var entryValues: Array<CharSequence> = emptyArray()
    var value: String? = null
        set(value) {
            field = value
            // There is no notifyChanged here, so a shown row is not redrawn, while androidx's
            // ListPreference notifies when the value changes.
            key?.let { preferences.edit().putString(it, value).apply() }
        }

    override fun onAttached() {
        val stored = key?.let { preferences.getString(it, null) }
        if (stored != null) value = stored else if (defaultValue != null) value = defaultValue.toString()
    }

    override fun onClick() {
        // This is a plain item list with no current choice marked, while androidx shows a
        // single-choice dialog with the current value checked.
        AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(entries) { _, which ->
                val newValue = entryValues[which].toString()
                if (callChangeListener(newValue)) value = newValue
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
