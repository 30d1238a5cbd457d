package selvalor

import androidx.fragment.app.Fragment

/**
 * The shared lists page of the main screen. It is a plain page until the shared lists work gives
 * it content.
 */
class SelvaLorFragment : Fragment()
