/*
 * A fragment that only inflates fragment_layout. It passes attachToRoot as false so that the
 * fragment manager attaches the view itself.
 */
package ui

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

class LayoutFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_layout, container, false)
    }
}
