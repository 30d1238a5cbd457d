/*
 * Shows one checkbox per genre in a scrolling list, each pre-checked from the set passed to
 * create. Only OK posts a result, sending the checked genres to the parent FragmentManager; Cancel
 * and dismissal post nothing, so a result listener hears back only on OK.
 */
package app.filter

import android.app.Dialog
import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.genre.Genre
import app.genre.Genre2
import greenbits.moviepal.R
import java.io.Serializable

/**
 * Picks the genres a list is filtered by; OK hands the chosen set back under "selected_genres" as
 * the fragment result "result".
 */
class FilterDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        @Suppress("UNCHECKED_CAST")
        val selected = requireArguments().getSerializable(KEY_SELECTED_GENRES) as Set<Genre2>
        // associateWith keeps insertion order, so the boxes appear in getAllExceptNone order and
        // each box still maps back to its genre.
        val boxes = Genre.getAllExceptNone().associateWith { genre ->
            CheckBox(requireContext()).apply {
                setText(genre.labelRes)
                isChecked = genre in selected
            }
        }
        val list = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            boxes.values.forEach(::addView)
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.genres)
            .setView(ScrollView(requireContext()).apply { addView(list) })
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val chosen = HashSet<Genre2>(boxes.filterValues { it.isChecked }.keys)
                parentFragmentManager.setFragmentResult("result", Bundle().apply {
                    putSerializable(KEY_SELECTED_GENRES, chosen)
                })
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
    }

    companion object {
        private const val KEY_SELECTED_GENRES = "selected_genres"

        fun create(selectedGenres: Set<Genre2>) = FilterDialog().apply {
            // The same HashSet copy makes the arguments storable with putSerializable.
            arguments = Bundle().apply { putSerializable(KEY_SELECTED_GENRES, HashSet(selectedGenres) as Serializable) }
        }
    }
}
