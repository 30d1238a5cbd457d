/*
 * Shows the person passed in the "person" extra. The name and biography come straight from the
 * extra; the photo and two horizontal credit lists come from PersonViewModel. showCredits() gives
 * each list its own CreditsAdapter, which the view model's credit LiveData fills; a failure shows
 * a toast.
 */
package greenbits.moviepal.feature.person_details.view

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.image.ImageSize
import app.layout.nearestImageSizeByView
import app.model.Person
import app.ui.ErrorMessages
import com.bumptech.glide.Glide
import greenbits.moviepal.R
import person.viewmodel.PersonViewModel

/**
 * A person's screen: the TMDB profile picture, the biography, and the movies and shows the person
 * played in on Trakt; a credit opens its movie or show.
 */
class PersonDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_person_details)
        // If the extra is missing or not a Person, this cast throws.
        val person = intent.getSerializableExtra("person") as Person
        findViewById<TextView>(R.id.person_name).text = person.name
        findViewById<TextView>(R.id.person_biography).text = person.biography
        // The factory gets the person and ServiceLocator's config store.
        val viewModel = ViewModelProvider(this, PersonViewModel.Factory(person, ServiceLocator.configStore))[PersonViewModel::class.java]

        val photo = findViewById<ImageView>(R.id.person_photo)
        // An empty image list or a failed result leaves the photo blank.
        viewModel.personImages.observe(this) { images ->
            images.getOrNull()?.firstOrNull()?.let {
                // Only the first image is used; its URL size comes from nearestImageSizeByView for
                // the photo view, with W300 passed in.
                Glide.with(this).load(it.buildUrl(nearestImageSizeByView(photo, ImageSize.W300))).into(photo)
            }
        }
        // The view model keeps the movies as its show credits and the shows as its movie credits.
        val movies = showCredits(R.id.person_movie_credits, viewModel)
        // On success, submitList replaces the whole list; on failure a toast is shown and the last
        // list stays.
        viewModel.showCredits.observe(this) { credits ->
            credits.onSuccess { movies.submitList(it) }.onFailure { ErrorMessages.showErrorToast(this, it) }
        }
        val shows = showCredits(R.id.person_show_credits, viewModel)
        viewModel.movieCredits.observe(this) { credits ->
            credits.onSuccess { shows.submitList(it) }.onFailure { ErrorMessages.showErrorToast(this, it) }
        }
    }

    /**
     * The list scrolls horizontally; the adapter is returned so the caller can feed it, and it
     * also gets the view model.
     */
    private fun showCredits(listId: Int, viewModel: PersonViewModel): CreditsAdapter {
        val adapter = CreditsAdapter(viewModel)
        findViewById<RecyclerView>(listId).apply {
            layoutManager = LinearLayoutManager(this@PersonDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            this.adapter = adapter
        }
        return adapter
    }
}
