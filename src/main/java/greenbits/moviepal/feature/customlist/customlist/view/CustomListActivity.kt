/*
 * Builds the screen from the CustomList extra. CustomListViewModel, keyed by owner slug and list
 * slug, feeds the backdrop and the like button. A two-page pager holds the list's titles and its
 * comments. The comments page reports its count through onCommentCountChanged, which redraws the
 * tab titles.
 */
package greenbits.moviepal.feature.customlist.customlist.view

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.comments.CommentCountListener
import app.comments.CommentsFragment
import app.customlist2.CustomListViewModel
import app.customlist3.CustomListFragment
import app.image.ImageResolution
import app.lorlavo.support.Result
import app.model.CustomList
import app.trakt2.MediaIdentifier
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayout
import greenbits.moviepal.R
import movies.id.CustomListKey

/**
 * One Trakt list, handed over as the "custom_list" extra: the backdrop of its first title that has
 * one, its name and description, a like button on other users' lists, and two pages: its titles and
 * its comments, whose count the comments tab shows.
 */
class CustomListActivity : AppCompatActivity(), CommentCountListener {
    /**
     * Null until the comments page reports, so the tab first shows the bare header.
     */
    private var commentCount: Int? = null
    private lateinit var pagerAdapter: FragmentPagerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_list)
        // The extra must be present and must be a CustomList; otherwise the cast throws and the
        // screen fails to start.
        val list = intent.getSerializableExtra("custom_list") as CustomList
        findViewById<TextView>(R.id.custom_list_name).text = list.name
        findViewById<TextView>(R.id.custom_list_description).text = list.description
        val viewModel = ViewModelProvider(this, CustomListViewModel.Factory(list.user.slug, list.slug))[CustomListViewModel::class.java]
        // A null backdrop loads nothing, leaving the image view as it is.
        viewModel.loadListItems().observe(this) { backdrop ->
            backdrop?.let { Glide.with(this).load(it.resolveUrl(ImageResolution.W780)).into(findViewById<ImageView>(R.id.custom_list_backdrop)) }
        }
        val likeButton = findViewById<Button>(R.id.custom_list_like)
        // When traktAuthenticated is true the like button is hidden; when false it is shown.
        viewModel.traktAuthenticated.observe(this) { own -> likeButton.visibility = if (own) View.GONE else View.VISIBLE }
        viewModel.loading.observe(this) { liked -> likeButton.setText(if (liked) R.string.unlike_list else R.string.like_list) }
        // The same loading value picks the action: true calls removeFromList, and anything else,
        // null included, calls addToList.
        likeButton.setOnClickListener { if (viewModel.loading.value == true) viewModel.removeFromList() else viewModel.addToList() }
        // One observer serves both addedItems and removedItems. Errors show a toast with the
        // cause, Loading shows the integrate-with-Trakt message, and Success shows nothing.
        val onLikeResult = Observer<Result<Any?>> { result ->
            when (result) {
                is Result.Error -> ErrorMessages.createErrorToast(this, R.string.cmn_text_status_error, result.error)
                is Result.Loading -> Toast.makeText(this, R.string.integrate_with_trakt_message, Toast.LENGTH_LONG).show()
                is Result.Success -> Unit
            }
        }
        viewModel.addedItems.observe(this, onLikeResult)
        viewModel.removedItems.observe(this, onLikeResult)

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches RESUMED; the
        // other stays STARTED.
        pagerAdapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount(): Int = 2

            // Position 0 gives the titles page; any other position builds the comments page for
            // this list.
            override fun getItem(position: Int): Fragment =
                if (position == 0) CustomListFragment.create(list.user.slug, list.slug)
                else CommentsFragment.newInstance(MediaIdentifier.CustomList(CustomListKey(list.id), list.user.slug, list.slug, list.privacy))

            // Once the count is known, the comments tab appends it: a count of 12 gives the header
            // followed by " (12)".
            override fun getPageTitle(position: Int): CharSequence =
                if (position == 0) getString(R.string.custom_list_titles)
                else getString(R.string.header_comments) + (commentCount?.let { " ($it)" } ?: "")
        }
        val pager = findViewById<ViewPager>(R.id.custom_list_pager)
        pager.adapter = pagerAdapter
        findViewById<TabLayout>(R.id.custom_list_tabs).setupWithViewPager(pager)
    }

    override fun onCommentCountChanged(count: Int) {
        commentCount = count
        // Makes TabLayout, tied to the pager by setupWithViewPager, read the page titles again so
        // the new count shows.
        pagerAdapter.notifyDataSetChanged()
    }
}
