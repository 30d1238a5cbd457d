/*
 * From the show and season extras, sets the title and builds a SeasonDetailViewModel on the Trakt
 * service. When the view model's data is non-null, it loads the backdrop at W780 and the poster at
 * W342 into their views. The pages come from SeasonPagerAdapter in a ViewPager tied to the tabs.
 * As CommentCountListener, the activity receives comment counts, passes them to the adapter, and
 * refreshes it.
 */
package greenbits.moviepal.feature.tvshowdetails.season.season.view

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.auth.TraktClientHolder
import app.comments.CommentCountListener
import app.di.ServiceLocator
import app.image.ImageResolution
import app.image.ImageSize
import app.model.Season
import app.model.Show
import app.ui.season.SeasonPagerAdapter
import app.ui.seasondetail.SeasonDetailViewModel
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import greenbits.moviepal.R

/**
 * A season's screen: its fanart picture and TMDB poster through the SeasonDetailViewModel that its
 * about page shares, and its pages: the episodes, the overview and the comments, whose count the
 * comments tab shows.
 */
class SeasonActivity : AppCompatActivity(), CommentCountListener {
    private lateinit var pagerAdapter: SeasonPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_season)
        val show = intent.getSerializableExtra("show") as Show
        val season = intent.getSerializableExtra("season") as Season
        findViewById<TextView>(R.id.season_screen_title).text = getString(R.string.season_title, show.title, season.title)
        val viewModel = ViewModelProvider(
            this, SeasonDetailViewModel.SeasonDetailViewModelFactory(show, season, ServiceLocator.configStore, TraktClientHolder.service)
        )[SeasonDetailViewModel::class.java]
        viewModel.getBackdropData().observe(this) { backdrop ->
            backdrop?.let { Glide.with(this).load(it.resolveUrl(ImageResolution.W780)).into(findViewById<ImageView>(R.id.season_backdrop)) }
        }
        viewModel.getHeaderData().observe(this) { poster ->
            poster?.let { Glide.with(this).load(it.buildUrl(ImageSize.W342)).into(findViewById<ImageView>(R.id.season_poster)) }
        }
        pagerAdapter = SeasonPagerAdapter(supportFragmentManager, this, show, season)
        val pager = findViewById<ViewPager>(R.id.season_pager)
        pager.adapter = pagerAdapter
        // The TabLayout takes its tab titles from the adapter and rebuilds them when the adapter
        // reports a change.
        findViewById<TabLayout>(R.id.season_tabs).setupWithViewPager(pager)
    }

    override fun onCommentCountChanged(count: Int) {
        // The count goes to the adapter through setSelectedSeasonNumber. notifyDataSetChanged then
        // makes the pager and its tabs reread the adapter.
        pagerAdapter.setSelectedSeasonNumber(count)
        pagerAdapter.notifyDataSetChanged()
    }
}
