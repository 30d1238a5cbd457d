/*
 * A fragment whose view is inflated from the fragment_layout resource, created unattached so the
 * fragment manager adds it to the container.
 */
package app.movie.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import greenbits.moviepal.R

class LayoutFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_layout, container, false)
}
