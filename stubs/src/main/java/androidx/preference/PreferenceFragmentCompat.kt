// Stand-in for androidx.preference's PreferenceFragmentCompat: it inflates a preferences XML
// resource, shows the screen named by its root key (the whole one without) as a list of rows, one
// for each preference with its icon, title, summary and switch, and hands a click on a nested
// screen to its activity's OnPreferenceStartScreenCallback.
package androidx.preference

import android.content.Context
import android.content.res.XmlResourceParser
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.xmlpull.v1.XmlPullParser

abstract class PreferenceFragmentCompat : Fragment() {
    interface OnPreferenceStartScreenCallback {
        fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, pref: PreferenceScreen): Boolean
    }

    val preferenceManager: PreferenceManager by lazy { PreferenceManager(requireContext()) }
    lateinit var preferenceScreen: PreferenceScreen

    abstract fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreatePreferences(savedInstanceState, arguments?.getString(ARG_PREFERENCE_ROOT))
    }

    fun <T : Preference> findPreference(key: CharSequence): T? = preferenceScreen.findPreference(key)

    fun setPreferencesFromResource(preferencesResId: Int, rootKey: String?) {
        val root = inflate(requireContext().resources.getXml(preferencesResId)) as PreferenceScreen
        // A key that names a preference which is not a screen fails here with ClassCastException,
        // while androidx throws IllegalArgumentException.
        preferenceScreen = if (rootKey == null) root else root.findPreference(rootKey)
            ?: throw IllegalArgumentException("Preference object with key $rootKey is not a PreferenceScreen")
        attach(root)
    }

    private fun attach(preference: Preference) {
        preference.fragment = this
        preference.onAttached()
        if (preference is PreferenceGroup) preference.children.forEach { attach(it) }
    }

    private fun inflate(parser: XmlResourceParser): Preference {
        val context = requireContext()
        val stack = ArrayList<PreferenceGroup>()
        var root: Preference? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.END_TAG && parser.name != null) {
                if (stack.isNotEmpty() && parser.name.endsWith("PreferenceScreen")) stack.removeAt(stack.size - 1)
                continue
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            // Any other tag, PreferenceCategory and SwitchPreferenceCompat included, becomes a
            // plain Preference that is never pushed. A category's children therefore join the
            // enclosing screen as rows after it, while androidx builds the named class and nests
            // them.
            val preference = when (parser.name.substringAfterLast('.')) {
                "PreferenceScreen" -> PreferenceScreen(context)
                "SwitchPreference" -> SwitchPreference(context)
                "ListPreference" -> ListPreference(context).apply {
                    entries = parser.textArray(context, "entries")
                    entryValues = parser.textArray(context, "entryValues")
                }
                else -> Preference(context)
            }
            preference.key = parser.text(context, "key")?.toString()
            preference.title = parser.text(context, "title")
            preference.summary = parser.text(context, "summary")
            preference.defaultValue = parser.text(context, "defaultValue")?.toString()
            parser.getAttributeResourceValue(ANDROID, "icon", 0).takeIf { it != 0 }?.let { preference.icon = context.getDrawable(it) }
            stack.lastOrNull()?.children?.add(preference) ?: run { root = preference }
            if (preference is PreferenceScreen) stack.add(preference)
        }
        return root!!
    }

    private fun XmlResourceParser.text(context: Context, name: String): CharSequence? {
        val resId = getAttributeResourceValue(ANDROID, name, 0)
        return if (resId != 0) context.getText(resId) else getAttributeValue(ANDROID, name)
    }

    private fun XmlResourceParser.textArray(context: Context, name: String): Array<CharSequence> =
        context.resources.getTextArray(getAttributeResourceValue(ANDROID, name, 0))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        for (preference in preferenceScreen.children) list.addView(row(context, preference))
        return ScrollView(context).apply { addView(list) }
    }

    private fun row(context: Context, preference: Preference): View {
        val padding = (16 * context.resources.displayMetrics.density).toInt()
        val icon = ImageView(context)
        val title = TextView(context).apply { textSize = 16f }
        val summary = TextView(context)
        val texts = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, 0, padding, 0)
            addView(title)
            addView(summary)
        }
        val switch = (preference as? SwitchPreference)?.let { Switch(context).apply { isClickable = false } }
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            addView(icon)
            addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            switch?.let { addView(it) }
            setOnClickListener { preference.performClick() }
        }
        preference.onChanged = {
            icon.setImageDrawable(preference.icon)
            icon.visibility = if (preference.icon == null) View.GONE else View.VISIBLE
            title.text = preference.title
            summary.text = preference.summary
            summary.visibility = if (preference.summary.isNullOrEmpty()) View.GONE else View.VISIBLE
            switch?.isChecked = (preference as SwitchPreference).isChecked
        }
        preference.onChanged!!()
        return row
    }

    /** A nested screen opens through the host; other preferences handle their own clicks. */
    open fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference !is PreferenceScreen) return false
        // Only the activity is asked here, while androidx first asks this fragment and the
        // fragments above it.
        return (activity as? OnPreferenceStartScreenCallback)?.onPreferenceStartScreen(this, preference) ?: false
    }

    companion object {
        const val ARG_PREFERENCE_ROOT = "androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT"
        private const val ANDROID = "http://schemas.android.com/apk/res/android"
    }
}
