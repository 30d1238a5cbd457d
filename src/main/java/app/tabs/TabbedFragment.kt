/*
 * Shows a two-page tabbed screen, with a ViewPager2 hosting a progress page and a second page
 * under a TabLayout labelled progress and calendar. onCreateView inflates the layout, and
 * initViews gives the pager its adapter before TabLayoutMediator attaches. The page positions in
 * createFragment and the tab labels in configureTab must stay in step, and both throw on any other
 * position.
 */
package app.tabs

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.progress.ProgressFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import trakt.sync.SecondPageFragment

class TabbedFragment : Fragment() {

    private lateinit var tabLayout: TabLayout
    private var pagerAdapter: TabPagerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_tabs, container, false)
        initViews(view)
        return view
    }

    private fun initViews(view: View) {
        val pager = view.findViewById<ViewPager2>(R.id.pager)
        pagerAdapter = TabPagerAdapter(this)
        pager.adapter = pagerAdapter
        tabLayout = view.findViewById(R.id.tabs)
        // attach() needs the pager to already have an adapter, then creates one tab per page and
        // keeps the selected tab and pager position in sync.
        TabLayoutMediator(tabLayout, pager) { tab, position -> configureTab(tab, position) }.attach()
    }

    private class TabPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {

        /**
         * This count must match the positions handled in createFragment and configureTab, or the
         * unhandled positions throw.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment = when (position) {
            0 -> ProgressFragment()
            1 -> SecondPageFragment()
            else -> throw RuntimeException("Unhandled position $position")
        }
    }

    companion object {

        private fun configureTab(tab: TabLayout.Tab, position: Int) {
            val textRes = when (position) {
                0 -> R.string.progress
                1 -> R.string.calendar
                else -> throw RuntimeException("Unhandled position $position")
            }
            tab.setText(textRes)
        }
    }
}
