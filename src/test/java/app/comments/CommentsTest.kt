/*
 * Tests the comments page of a movie's screen under Robolectric: rendering of author, markdown and
 * spoilers, loading more on scroll, opening the author, sorting, liking, deleting, posting and
 * editing. The helpers reach the page's RecyclerView rows by layout position, and onTrakt reads
 * back what the server holds, so each action is checked both on screen and on Trakt.
 */
package app.comments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.di.ServiceLocator
import app.trakt2.CommentsFilter
import app.trakt2.MediaIdentifier
import greenbits.moviepal.R
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity
import greenbits.moviepal.feature.traktuserprofile.view.UserProfileActivity
import greenbits.moviepal.ui.comments.view.WriteCommentActivity
import kotlinx.coroutines.runBlocking
import movies.id.MovieKey
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standins.StandIns
import testing.forgetServices
import testing.idleUntil
import testing.openMovie
import testing.settle
import testing.signInAsSam
import testing.signOut

@RunWith(RobolectricTestRunner::class)
class CommentsTest {
    /**
     * Starting the servers once per class relies on JUnit 4 calling this static method before any
     * test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServers() = StandIns.start()
    }

    /**
     * Every test starts from forgetServices and ends signed out, so no login or service state
     * crosses between tests.
     */
    @Before
    fun setUp() = forgetServices()

    @After
    fun tearDown() = signOut()

    /** The comments page of a movie's screen. */
    private fun comments(traktId: Int): MovieActivity {
        return openMovie(traktId).apply {
            // The pager's second page is the comments page.
            findViewById<ViewPager2>(R.id.movie_pager).setCurrentItem(1)
        }
    }

    /** The comments page's own views (the overview page has lists too). */
    private fun MovieActivity.page(): android.view.ViewGroup = findViewById<android.view.ViewGroup>(R.id.movie_pager).getChildAt(1) as android.view.ViewGroup

    /**
     * getChildAt counts the rows currently laid out rather than adapter positions, and gives null
     * when fewer rows exist, which is why callers wait with idleUntil.
     */
    private fun MovieActivity.row(position: Int): View? = page().findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position)

    /**
     * Gives null when the row isn't laid out, so a test can assert that a row is gone.
     */
    private fun MovieActivity.author(position: Int) = row(position)?.findViewById<TextView>(R.id.text_comment_name)?.text?.toString()

    private fun MovieActivity.html(position: Int): String =
        row(position)?.let { shadowOf(it.findViewById<WebView>(R.id.web_view_comment_content)).lastLoadDataWithBaseURL?.data }.orEmpty()

    private fun MovieActivity.tap(position: Int, id: Int) {
        // The !! fails the test at once when the row isn't laid out.
        row(position)!!.findViewById<View>(id).performClick()
    }

    /** What Trakt now holds on a movie, newest first. */
    private fun onTrakt(traktId: Int) = runBlocking {
        // Asks for the first page in NEWEST order, the same order the post test expects its new
        // comment to lead.
        ServiceLocator.messageService.fetchMatchingComments(MediaIdentifier.Movie(MovieKey(traktId)), CommentsFilter.NEWEST, 1).items
    }

    @Test
    fun commentsShowTheirAuthorsMarkdownAndSpoilersLoadTheNextPageOnScrollAndOpenTheAuthor() {
        val movie = comments(1)
        // Waiting for row 1's author ensures both first rows are bound before the assertions run.
        idleUntil { movie.author(1) == "Sam Lee" }
        assertEquals("Alex Kim", movie.author(0))
        assertTrue(movie.html(0).contains("<strong>worth</strong>"))
        assertTrue(movie.html(1).contains("""class="blurry-text" onclick=""") && movie.html(1).contains(">the pilot was her brother</span>"))
        // The tab counts three comments, but before the scroll only two rows have content, so row
        // 2's HTML is empty.
        assertEquals("Comments (3)", (movie.findViewById<android.view.ViewGroup>(R.id.movie_tabs).getChildAt(1) as TextView).text)
        assertEquals("", movie.html(2))

        // A 40-pixel scroll brings the third row into play, and the test then waits for its HTML
        // to load.
        movie.page().findViewById<RecyclerView>(R.id.recyclerView).scrollBy(0, 40)
        idleUntil { movie.html(2).isNotEmpty() }
        // That third comment's whole body comes wrapped in a blurry-text div.
        assertTrue(movie.html(2).contains("""<div id="0" class="blurry-text""""))

        movie.tap(0, R.id.text_comment_name)
        val profile = shadowOf(movie).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, profile.component!!.className)
        // The profile screen receives the author as a TraktUser extra under trakt_user.
        assertEquals("alex", (profile.getSerializableExtra("trakt_user") as app.model.TraktUser).username)
    }

    @Test
    fun aSortChipReloadsTheCommentsInItsOrder() {
        val movie = comments(1)
        // Alex Kim leads the default order; after the Newest chip, Sam Lee's comment mentioning
        // the pilot comes first and Alex Kim's comes second.
        idleUntil { movie.author(0) == "Alex Kim" }
        movie.findViewById<View>(R.id.chipNewest).performClick()
        idleUntil { movie.html(0).contains("pilot") && movie.author(1) == "Alex Kim" }
        assertEquals("Sam Lee", movie.author(0))
    }

    @Test
    fun aLikeIsTakenBackAndGivenAgainOnTrakt() {
        signInAsSam()
        val movie = comments(1)
        // The count button on row 0 being visible marks the comment as loaded and already liked by
        // sam.
        idleUntil { movie.row(0)?.findViewById<View>(R.id.btn_comment_count)?.visibility == View.VISIBLE }
        settle()
        // Both are lambdas, so every idleUntil poll re-reads the server and the row's views.
        val liked = { runBlocking { ServiceLocator.messageService.fetchCommentsMap() }.keys }
        val shown = { id: Int -> movie.row(0)!!.findViewById<View>(id).visibility == View.VISIBLE }
        // Tapping the count button takes the like back: the server's liked set empties and the
        // like button takes its place.
        movie.tap(0, R.id.btn_comment_count)
        // Until the liked state is read back, the like button shows disabled.
        idleUntil { liked().isEmpty() && shown(R.id.btn_comment_like) && movie.row(0)!!.findViewById<View>(R.id.btn_comment_like).isEnabled }
        assertTrue(shown(R.id.btn_comment_like))
        // The row is bound again once the unlike is read back; a tap before its layout is dropped.
        settle()

        // Liking again stores comment 7001 on the server and brings the count button back.
        movie.tap(0, R.id.btn_comment_like)
        idleUntil { liked() == setOf(7001) && shown(R.id.btn_comment_count) }
        assertTrue(shown(R.id.btn_comment_count))
    }

    @Test
    fun theUserDeletesTheirOwnComment() {
        signInAsSam()
        val movie = comments(2)
        // The chip group is visible only on sam's own comment, so waiting for it also waits for
        // ownership to be known.
        idleUntil { movie.row(0)?.findViewById<View>(R.id.group_comment_chips)?.visibility == View.VISIBLE }
        // The second chip opens a confirmation dialog, whose positive button deletes the comment.
        movie.tap(0, R.id.chip_comment_second)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "Comment deleted" }
        // The server's list for movie 2 is empty afterwards, and row 0 no longer exists.
        assertEquals(emptyList<Int>(), onTrakt(2).map { it.id })
        assertEquals(null, movie.author(0))
    }

    @Test
    fun aNewCommentIsPostedAndTheListShowsItFirstButAShortOneIsRefused() {
        signInAsSam()
        val movie = comments(2)
        // Waits until the page has finished loading before opening the editor.
        idleUntil { movie.page().findViewById<View>(R.id.loading_container).visibility == View.GONE }
        movie.findViewById<View>(R.id.write_comment).performClick()
        // The editor is built from the intent the movie screen started, because Robolectric does
        // not launch it.
        val write = Robolectric.buildActivity(WriteCommentActivity::class.java, shadowOf(movie).nextStartedActivity).setup().get()
        val text = write.findViewById<EditText>(R.id.comment_text)
        text.setText("Too short")
        write.findViewById<View>(R.id.comment_post).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error posting comment") == true }
        // The server refuses the short text with HTTP 422, the toast carries that code, and the
        // editor stays open.
        assertTrue("Trakt's refusal: ${ShadowToast.getTextOfLatestToast()}", ShadowToast.getTextOfLatestToast().contains("(HTTP 422"))
        assertFalse(write.isFinishing)

        text.setText("The orbit scenes look *great* on a big screen.")
        write.findViewById<View>(R.id.comment_post).performClick()
        // The editor finishes only after a post is accepted.
        idleUntil { write.isFinishing }
        // The new comment leads the list, with its markdown rendered to an em element.
        idleUntil { movie.html(0).contains("<em>great</em>") && movie.author(0) == "Sam Lee" }
        assertEquals("The orbit scenes look *great* on a big screen.", onTrakt(2).first().commentMarkdown)
    }

    @Test
    fun theUserEditsTheirOwnComment() {
        signInAsSam()
        val movie = comments(3)
        idleUntil { movie.row(0)?.findViewById<View>(R.id.group_comment_chips)?.visibility == View.VISIBLE }
        // The first chip starts the editor for a result, prefilled with the comment's current
        // text.
        movie.tap(0, R.id.chip_comment_first)
        val request = shadowOf(movie).nextStartedActivityForResult
        val write = Robolectric.buildActivity(WriteCommentActivity::class.java, request.intent).setup().get()
        val text = write.findViewById<EditText>(R.id.comment_text)
        assertEquals("Kites, paper and a lot of heart.", text.text.toString())
        text.setText("Kites, paper and a lot of **heart**.")
        write.findViewById<View>(R.id.comment_post).performClick()
        idleUntil { write.isFinishing }
        // Robolectric doesn't return the editor's result by itself, so the test hands it back to
        // the movie screen.
        shadowOf(movie).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(write).resultIntent)
        idleUntil { movie.html(0).contains("<strong>heart</strong>") }
        // Movie 3 holds only this one comment, and its markdown now matches the edit.
        assertEquals("Kites, paper and a lot of **heart**.", onTrakt(3).single().commentMarkdown)
    }
}
