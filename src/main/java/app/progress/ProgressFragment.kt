package app.progress

import androidx.fragment.app.Fragment

/**
 * The progress page of the calendar tab. It is a plain page until the calendar work gives it
 * content.
 */
class ProgressFragment : Fragment()
