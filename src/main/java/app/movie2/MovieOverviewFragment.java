/*
 * Shows a movie's overview screen from the TitleDetails held by the hosting MovieActivity, which
 * movieDetails() reads again on every call. onCreateView fills the static fields from those
 * details, attaches the cast and detail fragments, wires the external-site buttons and then asks
 * the presenter to load the movie. showDetails later fills the IMDb-derived fields, and loadAd and
 * hideAd switch the banner; all three read getView(), so they expect the view to exist. A
 * MovieDetailViewModel scoped to the activity supplies translated title and overview text. The
 * presenter is registered as a premium-status listener only between onResume and onPause.
 */
package app.movie2;

import androidx.core.graphics.Insets;

import app.di.PremiumStatusListener;
import app.model.ImdbMedia;
import app.model.TitleDetails;
import app.model.Translation;
import app.mvp.BaseFragment;
import app.lorlavo.support.AnalyticsUtils;
import app.lorlavo.support.DateFormats;
import app.lorlavo.support.ShareUtils;
import app.movie.MoviePresenter;
import app.movie.ui.MovieDetailFragment;
import app.omdb.data.OmdbClientProvider;
import app.auth.TraktClientHolder;
import ralmetia.CastFragment;
import app.ui.CountFormatter;
import app.ui.RatingViewBinder;

import moviedetail.MovieDetailViewModel;

import movie.watchproviders.MovieWatchSheet;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import greenbits.moviepal.R;
import greenbits.moviepal.conf.Application;
import greenbits.moviepal.feature.moviedetails.movie.view.MovieActivity;

import java.time.LocalDate;
import java.util.Optional;

import java.util.Locale;

public final class MovieOverviewFragment extends BaseFragment<MovieOverviewView, MoviePresenter> implements MovieOverviewView {
    /**
     * Created in onCreate. Used by every open* link handler and by the screen-view log in
     * onResume.
     */
    private FirebaseAnalytics analytics;
    /**
     * Created in onCreate, which runs before onCreateView, so bindBudget and bindVoteCount always
     * find it set.
     */
    private CountFormatter loader;

    public static MovieOverviewFragment newInstance() {
        return new MovieOverviewFragment();
    }

    /**
     * A null details hides the IMDb link and skips bindRating and bindVoteCount, because those
     * helpers call methods on media without a null check. The tagline, badge and popularity
     * helpers accept null and fall back to a dash or a null supplier value.
     */
    @Override
    public void showDetails(ImdbMedia details) {
        if (details != null) {
            bindRating(getView(), details);
            bindVoteCount(getView(), details);
        } else {
            getView().findViewById(R.id.movie_imdb_link).setVisibility(View.GONE);
        }
        bindTagline(getView(), details);
        // The supplier returns null when details is null, so the badge binder never calls into a
        // missing object.
        RatingViewBinder.bindRatingBadge(getView(), () -> details != null ? details.getRottenTomatoesRating() : null);
        bindPopularity(getView(), details);
    }

    @Override
    public void showError(Throwable e) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        loader = new CountFormatter();
        analytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    protected MoviePresenter createPresenter() {
        // The presenter gets its data source from the repository of the OmdbClientProvider
        // singleton.
        return new MoviePresenter(OmdbClientProvider.INSTANCE.getRepository());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Scoped to the activity, so every fragment of that activity that asks for this class
        // shares one instance. The factory is only used when no instance exists yet.
        MovieDetailViewModel viewModel = new ViewModelProvider(requireActivity(),
                new MovieDetailViewModel.Factory(movieDetails())).get(MovieDetailViewModel.class);

        // The untranslated title and overview are written first so the fields are filled before
        // the translation observer runs; the observer then overwrites them.
        TextView title = requireView().findViewById(R.id.movie_title);
        title.setText(movieDetails().getTitle());
        TextView originalTitle = requireView().findViewById(R.id.movie_original_title);
        originalTitle.setText(movieDetails().getOverview());
        // bindTitles gets the movie_title view as its originalTitle parameter and the
        // movie_original_title view as translatedTitle. The first receives the title, and the
        // second receives the overview through setTextOrHide.
        viewModel.getTitle().observe(getViewLifecycleOwner(), translation -> bindTitles(title, originalTitle, translation));
    }

    /**
     * Writes the director into the movie_tagline view, or an em dash when details or the director
     * is null.
     */
    private void bindTagline(View view, ImdbMedia details) {
        TextView director = view.findViewById(R.id.movie_tagline);
        if (details != null && details.getDirector() != null) {
            director.setText(details.getDirector());
        } else {
            director.setText("—");
        }
    }

    /**
     * Joins the genre label strings with ", " and adds no separator after the last one. For three
     * genres A, B and C the result is "A, B, C"; an empty list gives empty text.
     */
    private void bindGenres(View root) {
        StringBuilder genreText = new StringBuilder();
        int genresCount = movieDetails().getGenres().size();
        for (int i = 0; i < genresCount; i++) {
            genreText.append(getString(movieDetails().getGenres().get(i).getLabelRes()));
            if (i < genresCount - 1) {
                genreText.append(", ");
            }
        }
        TextView genres = root.findViewById(R.id.movie_genre);
        genres.setText(genreText.toString());
    }

    /**
     * Formats the IMDb rating to one decimal in the default locale, e.g. 7.84 becomes "7.8". Only
     * the non-null branch makes the view visible; the dash branch leaves visibility as it was.
     */
    private void bindRating(View root, ImdbMedia media) {
        TextView rating = root.findViewById(R.id.movie_rating);
        if (media.getImdbRating() != null) {
            rating.setVisibility(View.VISIBLE);
            rating.setText(String.format(Locale.getDefault(), "%.1f", media.getImdbRating()));
        } else {
            rating.setText("—");
        }
    }

    /**
     * Shows the CountFormatter output followed by the localized votes word. With no vote count the
     * view becomes INVISIBLE, which keeps its space in the layout, unlike GONE.
     */
    private void bindVoteCount(View root, ImdbMedia media) {
        TextView votes = root.findViewById(R.id.movie_vote);
        if (media.getVotes() != null) {
            votes.setText(String.format("%s %s", loader.format(media.getVotes()), getString(R.string.votes)));
        } else {
            votes.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the Metacritic rating as a whole number, or a dash when details or the rating is null.
     * The label is marked selected in both cases.
     */
    private void bindPopularity(View view, ImdbMedia details) {
        TextView popularity = view.findViewById(R.id.movie_popularity);
        if (details != null && details.getMetacriticRating() != null) {
            popularity.setText(String.format("%d", details.getMetacriticRating()));
        } else {
            popularity.setText("—");
        }
        view.findViewById(R.id.movie_popularity_label).setSelected(true);
    }

    /**
     * Shows minutes followed by an apostrophe, e.g. 125 becomes "125'". A null runtime leaves the
     * text empty rather than showing a dash.
     */
    private void bindRuntime(View view) {
        TextView runtime = view.findViewById(R.id.movie_length);
        Integer min = movieDetails().getRuntime();
        if (min != null) {
            runtime.setText(String.format(Locale.getDefault(), "%d'", min));
        } else {
            runtime.setText("");
        }
    }

    /**
     * A null caption sets GONE, so the view takes no space in the layout; any non-null caption,
     * even an empty one, makes it visible.
     */
    private void setTextOrHide(TextView textView, @Nullable String caption) {
        textView.setText(caption);
        if (caption != null) {
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    private void bindUserScore(View view) {
        TextView userScore = view.findViewById(R.id.movie_user_score);
        userScore.setText(String.format(Locale.getDefault(), "%.1f", movieDetails().getRating()));
    }

    /**
     * Puts a MovieDetailFragment for the movie's Trakt id into details_container, using the
     * parent's fragment manager. commit() is asynchronous, so the swap happens after this method
     * returns.
     */
    private void showCast() {
        MovieDetailFragment movieDetailFragment = MovieDetailFragment.newInstance(movieDetails().getTraktId().getId());
        getParentFragmentManager().beginTransaction()
                .replace(R.id.details_container, movieDetailFragment).commit();
    }

    /**
     * The movie_reminder_button view opens the watch-provider sheet through showRatingDialog.
     */
    private void bindRateButton(View view) {
        View notificationButton = view.findViewById(R.id.movie_reminder_button);
        notificationButton.setOnClickListener(this::showRatingDialog);
    }


    /**
     * Fills movie_budget with the episode count run through CountFormatter and the votes word.
     */
    private void bindBudget(View view) {
        TextView budget = view.findViewById(R.id.movie_budget);
        budget.setText(String.format("%s %s", loader.format(movieDetails().getEpisodeCount()), getString(R.string.votes)));
    }

    /**
     * Sets the cast list's bottom margin to the system-bar bottom inset each time insets are
     * dispatched. Returning the insets unchanged lets other views still receive them.
     */
    private void applyBottomInset(View root) {
        ViewCompat.setOnApplyWindowInsetsListener(root.findViewById(R.id.cast_list), (view, insets) -> {
            Insets systemWindowInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            mlp.bottomMargin = systemWindowInsets.bottom;
            return insets;
        });
    }


    /**
     * Hides the button when the movie has no IMDb id. showDetails also hides it when no IMDb
     * details arrive.
     */
    private void bindImdbLink(View view) {
        View watchlistButton = view.findViewById(R.id.movie_imdb_link);
        String imdbID = movieDetails().getImdbId();
        if (imdbID != null) {
            watchlistButton.setOnClickListener(v -> openImdbFromView(imdbID, v));
        } else {
            watchlistButton.setVisibility(View.GONE);
        }
    }

    private void bindMetacriticLink(View view) {
        View metacriticButton = view.findViewById(R.id.movie_metacritic_link);
        metacriticButton.setOnClickListener(this::openMetacritic);
    }

    private void bindRottenTomatoesLink(View view) {
        View rottenTomatoesButton = view.findViewById(R.id.movie_rotten_link);
        rottenTomatoesButton.setOnClickListener(this::openRottenTomatoes);
    }

    private void bindTraktLink(View view) {
        View traktButton = view.findViewById(R.id.movie_trakt_link);
        traktButton.setOnClickListener(this::openTrakt);
    }

    /**
     * requireActivity throws if the fragment is detached, and the cast fails if the host is not a
     * MovieActivity.
     */
    private TitleDetails movieDetails() {
        return ((MovieActivity) requireActivity()).getTitleDetails();
    }

    /**
     * Uses the child fragment manager so the CastFragment's lifecycle follows this fragment;
     * commitNow applies the replacement before returning.
     */
    private void attachCastFragment() {
        CastFragment infoFragment = CastFragment.newInstance(movieDetails());
        getChildFragmentManager().beginTransaction().replace(R.id.cast_list, infoFragment).commitNow();
    }

    private void openImdbFromView(String tagline, View v) {
        openImdb(tagline);
    }

    /**
     * Searches Metacritic for the URI-encoded title, with both date bounds set to the movie's year
     * so only that year matches. The analytics event is logged only if startActivity returns; a
     * missing handler shows the generic error toast instead.
     */
    private void openMetacritic(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.metacritic.com/search/all/"
                            + Uri.encode(movieDetails().getTitle()) + "/results?date_range_from=" + movieDetails().getYear()
                            + "&date_range_to=" + movieDetails().getYear() + "&search_type=advanced")));
            analytics.logEvent("movie_opened_in_metacritic", null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.oops_generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Searches Rotten Tomatoes by the encoded title, e.g. "Toy Story" becomes search=Toy%20Story.
     */
    private void openRottenTomatoes(View view) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.rottentomatoes.com/search/?search="
                            + Uri.encode(movieDetails().getTitle()))));
            analytics.logEvent("movie_opened_in_rotten_tomatoes", null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.oops_generic_error, Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The Trakt page URL is built from the movie's slug and passed to ShareUtils.shareIntent with
     * the "open in" title instead of being started directly.
     */
    private void openTrakt(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://trakt.tv/movies/" + movieDetails().getSlug()));
            ShareUtils.shareIntent(requireContext(), intent, getString(R.string.open_in));
            analytics.logEvent("movie_opened_in_trakt", null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.oops_generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the IMDb title page for the given id the same way openTrakt opens Trakt, with the same
     * analytics-then-toast handling.
     */
    private void openImdb(String imdbID) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.imdb.com/title/" + imdbID));
            ShareUtils.shareIntent(requireContext(), intent, getString(R.string.open_in));
            analytics.logEvent("movie_opened_in_imdb", null);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.oops_generic_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null translation, or a null field inside it, falls back to the activity's details for that
     * field.
     */
    private void bindTitles(TextView originalTitle, TextView translatedTitle, Translation translation) {
        // orElse evaluates movieDetails() even when a translated title is present, so this reads
        // the activity every time the translation changes.
        String localTitle = Optional.ofNullable(translation).map(Translation::getTitle).orElse(movieDetails().getTitle());
        originalTitle.setText(localTitle);
        String originalTransl = Optional.ofNullable(translation).map(Translation::getOverview).orElse(movieDetails().getOverview());
        // When both the translated and the stored overview are null, setTextOrHide hides the view.
        setTextOrHide(translatedTitle, originalTransl);
    }

    private void showRatingDialog(View view) {
        // Shows the watch-provider sheet in the child fragment manager with no tag.
        MovieWatchSheet.Companion.newInstance(movieDetails()).show(getChildFragmentManager(), null);
    }

    /**
     * Every helper here takes the inflated view because getView() returns null until this method
     * returns.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_overview, container, false /* attachToRoot */);
        attachCastFragment();
        bindUserScore(view);
        bindGenres(view);
        bindRuntime(view);
        bindBudget(view);
        bindReleaseDate(view);
        showCast();
        bindRateButton(view);
        applyBottomInset(view);
        // The data-loading request is sent only after all the static fields are bound.
        presenter.loadMovie(movieDetails());

        bindImdbLink(view);
        bindTraktLink(view);
        bindRottenTomatoesLink(view);
        bindMetacriticLink(view);
        return view;
    }

    /**
     * Formats the release date with the app's medium date formatter, or shows a dash when the date
     * is null.
     */
    private void bindReleaseDate(View view) {
        TextView releaseDate = view.findViewById(R.id.movie_release_date);
        LocalDate release = movieDetails().getReleaseDate();
        if (release != null) {
            releaseDate.setText(DateFormats.mediumDateFormatter().format(release));
        } else {
            releaseDate.setText("—");
        }
    }

    /**
     * Removes the listener that onResume added, so the presenter gets premium-status changes only
     * while the fragment is resumed.
     */
    @Override
    public void onPause() {
        ((Application) requireActivity().getApplication()).removePremiumListener((PremiumStatusListener) presenter);
        super.onPause();
    }

    @Override
    public void loadAd() {
        loadAdBanner();
    }

    @Override
    public void hideAd() {
        // GONE also frees the banner's layout space.
        getView().findViewById(R.id.bannerAdView).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((Application) requireActivity().getApplication()).addPremiumListener((PremiumStatusListener) presenter);
        // A screen view is logged on every resume, not only on the first display.
        AnalyticsUtils.logScreenView(analytics, "Overview", movieDetails());
    }

    /**
     * Makes the banner visible and requests an ad with the movie title as its targeting keyword.
     */
    private void loadAdBanner() {
        AdView mAdView = getView().findViewById(R.id.bannerAdView);
        mAdView.setVisibility(View.VISIBLE);
        AdRequest adRequest = new AdRequest.Builder().addKeyword(movieDetails().getTitle()).build();
        mAdView.loadAd(adRequest);
    }
}
