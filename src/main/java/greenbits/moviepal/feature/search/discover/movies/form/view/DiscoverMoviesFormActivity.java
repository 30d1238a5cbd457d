/*
 * An Android screen that collects movie-discovery filters and feeds them into a
 * DiscoverMoviesPresenter, which holds a SearchOptions builder. The filters are a release-year
 * range, genres matched any-of or all-of, rating and runtime bounds, Netflix availability, hiding
 * hidden movies, and Trakt users whose seen items are excluded. In onCreate the widgets are found
 * and wired, then values from the "search_preferences" SharedPreferences are put back into both
 * the widgets and the presenter. Genre chips and the expanded state are restored in onResume, and
 * in onStop the presenter and content view are handed to SearchFormStateSaver. The search menu
 * item validates the ranges, then starts the results screen with the built options and logs an
 * analytics event. Selected Trakt users live in a WatchCountryViewModel list whose observer
 * redraws them, and picking users or hiding movies without a token first goes through a Trakt
 * OAuth prompt.
 */
package greenbits.moviepal.feature.search.discover.movies.form.view;

import static app.lorlavo.support.AppUtils.requireNonNull;

import androidx.core.graphics.Insets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.mvp.PresenterActivity;

import app.genre.GenresSearchMethod;

import presenter.DiscoverMoviesPresenter;

import app.trakt.auth.TraktStore;

import discover.DiscoverMoviesView;
import discover.GenreCheckboxUpdater;
import discover.GenreComparator;
import discover.GenreSlugMapper;
import discover.TraktUsersCallback;

import app.country.WatchCountryViewModel;
import app.countries.CountriesFragment;
import app.di.ServiceLocator;
import app.genre.Genre;
import genre.GenreItem;
import app.model.SearchOptions;
import app.model.TraktUser;
import app.lorlavo.support.AppUtils;
import app.trakt.picker.TraktUsersDialogFragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;

import greenbits.moviepal.R;
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity;
import greenbits.moviepal.feature.search.discover.movies.results.view.DiscoverMoviesResultsActivity;
import greenbits.moviepal.feature.search.discover.util.ValidationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ui.SearchSummaryFormatter;
import ui.RatingInputFilter;

public class DiscoverMoviesFormActivity extends PresenterActivity<DiscoverMoviesPresenter> implements DiscoverMoviesView {
    /**
     * Spinner position indexes this list and searchMethodLabels alike, so both must keep the same
     * order: position 0 is ANY_OF ("any") and position 1 is ALL_OF ("all").
     */
    private static final List<GenresSearchMethod> genresSearchMethods = Arrays.asList(GenresSearchMethod.ANY_OF, GenresSearchMethod.ALL_OF);

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to decide what to do
     * after the OAuth screen returns.
     */
    private static final int REQUEST_EXCLUDE_HIDDEN = 1;
    private static final int REQUEST_PICK_TRAKT_CONTACT = 2;

    /**
     * Built in bindFields from string resources; its order must match genresSearchMethods because
     * the search-method spinner adapter shows these labels by position.
     */
    private List<String> searchMethodLabels;

    private SharedPreferences preferences;

    private Spinner fromYearSpinner;
    private ArrayAdapter<String> fromYearAdapter;

    private Spinner toYearSpinner;
    private ArrayAdapter<String> toYearAdapter;

    private ImageButton collapseGenresButton;
    private ImageButton expandGenresButton;

    private TextView genresSummaryView;

    private View contentView;
    private View loadingView;

    private Spinner genresSearchMethodSpinner;

    private CheckBox excludeHiddenCheckBox;

    private EditText minRatingInput;
    private EditText maxRatingInput;

    private EditText minRuntimeInput;
    private EditText maxRuntimeInput;

    private SwitchCompat netflixSwitch;
    private FirebaseAnalytics analytics;
    private TextView traktUsersLabel;
    /**
     * One entry per genre from Genre.getAllExceptNone(), filled in setupGenreChips; restore,
     * presenter check/uncheck callbacks and the Netflix toggle all look chips up here, so a lookup
     * for any other genre yields null.
     */
    private final Map<GenreItem, CheckBox> genreCheckBoxes = new HashMap<>();
    /**
     * Scoped to this activity through ViewModelProvider, so it outlives configuration changes; it
     * holds the selected Trakt users list and the watch country shown on the Trakt label.
     */
    private WatchCountryViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_discover_movies_form);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Order matters: the fields must be bound before insets and listeners are set up, and
        // listeners must exist before the restore calls below so that restored widget changes also
        // reach the presenter.
        bindFields();
        applyWindowInsets();
        initializeWidgets();

        // Must be assigned before any restore method, since each of them reads saved values from
        // this store.
        preferences = getSharedPreferences("search_preferences", 0);

        // Each restore pushes a saved value into a widget and, for most of them, straight into the
        // presenter; the year restores only move the spinners and rely on the spinner listeners to
        // forward the year.
        restoreExcludeHidden();
        restoreFromYear();
        restoreToYear();
        restoreSearchMethod();
        restoreRatings();
        restoreRuntimes();
        restoreNetflix();

        // A fresh launch asks the presenter for its initial state; on recreation only the empty
        // view is hidden, and only when a Trakt account is present.
        if (savedInstanceState == null) {
            presenter.loadInitialState();
        } else {
            if (presenter.getTraktAccount() != null) {
                hideEmptyView();
            }
        }

        setupTraktUsers();

        // A single filter array is shared by both rating inputs; RatingInputFilter decides which
        // characters each may accept.
        final InputFilter[] filters = new InputFilter[1];
        filters[0] = new RatingInputFilter();
        minRatingInput.setFilters(filters);
        maxRatingInput.setFilters(filters);

        final ViewModelProvider.Factory factory = new WatchCountryViewModel.Factory();
        viewModel = new ViewModelProvider(this, factory).get(WatchCountryViewModel.class);

        // Both observers are tied to this activity's lifecycle, so they stop delivering once it is
        // destroyed.
        observeGenres();
        observeTraktUser();
    }

    private void bindFields() {
        analytics = FirebaseAnalytics.getInstance(this);

        // Order must match genresSearchMethods, because spinner positions map into both lists.
        searchMethodLabels = Arrays.asList(getString(R.string.any), getString(R.string.all));

        fromYearSpinner = findViewById(R.id.from_year_spinner);
        toYearSpinner = findViewById(R.id.to_year_spinner);
        genresSearchMethodSpinner = findViewById(R.id.genres_search_method_spinner);

        excludeHiddenCheckBox = findViewById(R.id.exclude_hidden_checkbox);

        collapseGenresButton = findViewById(R.id.collapse_genres_button);
        expandGenresButton = findViewById(R.id.expand_genres_button);
        genresSummaryView = findViewById(R.id.genres_summary);

        loadingView = findViewById(R.id.loading);
        contentView = findViewById(R.id.content);

        minRatingInput = findViewById(R.id.minimum_rating_input);
        maxRatingInput = findViewById(R.id.maximum_rating_input);

        minRuntimeInput = findViewById(R.id.minimum_runtime_input);
        maxRuntimeInput = findViewById(R.id.maximum_runtime_input);
    }

    private void initializeWidgets() {
        setupExcludeHiddenListener();
        setupFromYearSpinner();
        setupToYearSpinner();
        setupFilterButtons();
        setupGenreChips();
        setupSearchMethodSpinner();
        setupMinRatingWatcher();
        setupMaxRatingWatcher();
        setupMinRuntimeWatcher();
        setupMaxRuntimeWatcher();
        setupNetflixSwitch();
        setupTraktLabel();
    }

    private void applyWindowInsets() {
        final View root = findViewById(R.id.root);

        // The root takes the left, top and right system-bar insets as padding but keeps its own
        // bottom padding, because the bottom inset goes to the search button's margin instead; the
        // insets are returned unconsumed so they keep propagating.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());

            return insets;
        });

        final View searchFab = findViewById(R.id.search_fab);

        ViewCompat.setOnApplyWindowInsetsListener(searchFab, (v, insets) -> {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            // Lifts the search button by the bottom system-bar height so it is not drawn under the
            // navigation bar.
            params.bottomMargin = systemBars.bottom;

            return insets;
        });
    }

    /**
     * Fills one inflated trakt_user_item row: Glide loads the avatar into the picture view, and
     * the label uses the user's name, falling back to the slug when the name is null. For the
     * signed-in user, as reported by the view model, the label uses the "me" format string around
     * that name. The description view is always hidden.
     */
    private void bindMediaItem(View view, TraktUser item) {
        final ImageView imageView = view.findViewById(R.id.user_picture);
        final RequestManager glide = Glide.with(imageView);
        glide.load(item.getAvatarUrl()).into(imageView);

        final TextView label = view.findViewById(R.id.user_label);

        String itemName = item.getName();

        if (itemName == null) {
            itemName = item.getSlug();
        }

        if (viewModel.isCurrentUser(item)) {
            label.setText(getString(R.string.trakt_username_me, itemName));
        } else {
            label.setText(itemName);
        }

        view.findViewById(R.id.user_description).setVisibility(View.GONE);
    }

    /**
     * Rebuilds the whole row list on every change: it removes all existing rows, then inflates and
     * binds one row per user in list order. Inflating with attachToRoot false and then calling
     * addView gives each row the container's layout params.
     */
    private void showSelectedMedia(List<TraktUser> users) {
        final ViewGroup selectedUsersView = findViewById(R.id.selected_trakt_users);
        selectedUsersView.removeAllViews();

        for (TraktUser item : users) {
            final View view = getLayoutInflater().inflate(R.layout.trakt_user_item, selectedUsersView, false);
            selectedUsersView.addView(view);

            bindMediaItem(view, item);
        }
    }

    /**
     * Shows the flag produced by AppUtils.countryCodeToFlag for the observed watch-country code.
     */
    private void setTraktUsersText(String watchCountry) {
        traktUsersLabel.setText(AppUtils.countryCodeToFlag(watchCountry));
    }

    /**
     * The saved default is true, but it is forced to false when the presenter has no Trakt
     * account. setChecked reaches onExcludeHiddenChanged only if the checked state actually
     * changes, and updateExcludeHidden then sends the final value to the presenter in either case.
     */
    private void restoreExcludeHidden() {
        boolean excludeHidden = preferences.getBoolean("exclude_hidden_movies", true);

        if (presenter.getTraktAccount() == null) {
            excludeHidden = false;
        }

        excludeHiddenCheckBox.setChecked(excludeHidden);
        presenter.updateExcludeHidden(excludeHidden);
    }

    @Override
    protected DiscoverMoviesPresenter createPresenter() {
        // The presenter receives a TraktStore bound to this activity, which it reads when
        // getTraktAccount is called.
        return new DiscoverMoviesPresenter(new TraktStore(this));
    }

    private void setupExcludeHiddenListener() {
        excludeHiddenCheckBox.setOnCheckedChangeListener((v, b) -> onExcludeHiddenChanged(v, b));
    }

    /**
     * Entries are "any year" at position 0, then years in descending order from three years past
     * the current year down to 1900. In 2024, for example, the list holds 1 + 128 = 129 entries,
     * with "2027" at position 1 and "1900" at position 128. Selecting position 0 clears the lower
     * bound by passing null.
     */
    private void setupFromYearSpinner() {
        final List<String> years = new ArrayList<>();
        years.add(getString(R.string.from_any_year));

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR) + 3;

        for (int year = currentYear; year >= 1900; year--) {
            years.add(Integer.toString(year));
        }

        fromYearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, years);
        fromYearSpinner.setAdapter(fromYearAdapter);
        fromYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    // Position 0 is the only non-numeric entry, so every other item parses as an
                    // int.
                    final String yearString = (String) requireNonNull(fromYearAdapter.getItem(position));
                    presenter.setFromYear(Integer.parseInt(yearString));
                } else {
                    presenter.setFromYear(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Same layout as the from-year list, with "to any year" at position 0 meaning no upper bound;
     * the two lists must stay identical so that saved years resolve to positions in both.
     */
    private void setupToYearSpinner() {
        final List<String> years = new ArrayList<>();
        years.add(getString(R.string.to_any_year));

        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR) + 3;

        for (int year = currentYear; year >= 1900; year--) {
            years.add(Integer.toString(year));
        }

        toYearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, years);
        toYearSpinner.setAdapter(toYearAdapter);
        toYearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    final String yearString = (String) requireNonNull(toYearAdapter.getItem(position));
                    presenter.setToYear(Integer.parseInt(yearString));
                } else {
                    presenter.setToYear(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupFilterButtons() {
        collapseGenresButton.setOnClickListener(v -> onCollapseGenresClick(v));
        expandGenresButton.setOnClickListener(v -> onExpandGenresClick(v));
        genresSummaryView.setOnClickListener(v -> onExpandGenresLabelClick(v));
    }

    /**
     * Chips are created in the order produced by sortGenres, registered in genreCheckBoxes, and
     * also kept in a local list that the check-all and uncheck-all buttons loop over. Each chip
     * has its own listener that adds or removes its genre in the presenter.
     */
    private void setupGenreChips() {
        final List<GenreItem> genres = new ArrayList<>(Genre.getAllExceptNone());
        sortGenres(genres);

        final ChipGroup genresForm = findViewById(R.id.genres_checkboxes);
        final List<Chip> chips = new ArrayList<>(genres.size());

        for (final GenreItem genre : genres) {
            // Inflated with no parent; the ChipGroup's addView below supplies the layout params.
            final Chip checkBox = (Chip) getLayoutInflater().inflate(R.layout.genre_checkbox, null);
            checkBox.setCheckable(true);
            checkBox.setText(genre.getLabelRes());
            chips.add(checkBox);
            genresForm.addView(checkBox);

            genreCheckBoxes.put(genre, checkBox);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // Per-chip flag, cleared only by a change that matches the presenter. For example,
                // if the presenter already holds Drama and the restore checks Drama's chip, the
                // change is swallowed and the flag clears, so a later user uncheck calls
                // removeGenre. If the presenter does not hold it, addGenre runs and the flag stays
                // set.
                private boolean initialCheck = true;

                @Override
                public void onCheckedChanged(CompoundButton v, boolean b) {
                    // The first change after a chip is created is swallowed only when the presenter
                    // already holds that state, so that a programmatic check (restore, Netflix
                    // update, presenter callback) does not echo back into the presenter. Any other
                    // change, including those from "check all", is forwarded. If this flag is
                    // removed, the first restore would add the genre twice.
                    if (initialCheck && b == presenter.getSearchOptionsBuilder().getSelectedGenres().contains(genre)) {
                        initialCheck = false;
                    } else {
                        if (b) {
                            presenter.addGenre(genre);
                        } else {
                            presenter.removeGenre(genre);
                        }
                    }
                }
            });
        }

        final Button checkAllButton = findViewById(R.id.check_all);
        // setChecked fires the chip listener only for chips whose state changes, so chips that are
        // already checked send nothing to the presenter.
        checkAllButton.setOnClickListener((v) -> {
            for (final Chip checkBox : chips) {
                checkBox.setChecked(true);
            }
        });

        final Button uncheckAllButton = findViewById(R.id.uncheck_all);
        uncheckAllButton.setOnClickListener((v) -> {
            for (final Chip checkBox : chips) {
                checkBox.setChecked(false);
            }
        });
    }

    /**
     * The adapter shows searchMethodLabels, and the selected position picks the method from
     * genresSearchMethods. Because the spinner reports its selection after layout, the presenter
     * also receives the restored method through this listener.
     */
    private void setupSearchMethodSpinner() {
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, searchMethodLabels);
        genresSearchMethodSpinner.setAdapter(adapter);
        genresSearchMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final GenresSearchMethod searchMethod = genresSearchMethods.get(position);
                presenter.setGenresSearchMethod(searchMethod);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Ratings are stored as tenths in whole numbers: the text is parsed as a float, multiplied by
     * 10 and truncated, so "7.5" becomes 75. Empty text clears the bound with null. Unparsable
     * text sets an error on the field and leaves the presenter's previous value untouched;
     * validateRatings later blocks the search while that error is set.
     */
    private void setupMinRatingWatcher() {
        minRatingInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String text = s.toString();

                if (!text.isEmpty()) {
                    try {
                        final float value = Float.parseFloat(text);
                        final int rating = (int) (value * 10);
                        presenter.setMinRating(rating);
                    } catch (NumberFormatException e) {
                        minRatingInput.setError(getString(R.string.minimum_rating_error_invalid_rating));
                    }
                } else {
                    presenter.setMinRating(null);
                }
            }
        });
    }

    /**
     * Mirrors the minimum watcher for the upper bound: the value is in tenths, empty text becomes
     * null, and unparsable text sets a field error that validateRatings checks.
     */
    private void setupMaxRatingWatcher() {
        maxRatingInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                final String text = s.toString();

                if (!text.isEmpty()) {
                    try {
                        final float value = Float.parseFloat(text);
                        final int rating = (int) (value * 10);
                        presenter.setMaxRating(rating);
                    } catch (NumberFormatException e) {
                        maxRatingInput.setError(getString(R.string.minimum_rating_error_invalid_rating));
                    }
                } else {
                    presenter.setMaxRating(null);
                }
            }
        });
    }

    /**
     * The runtime fields share addIntegerWatcher; setMinRuntime and setMaxRuntime return Unit so
     * they fit the Kotlin Function1 it expects.
     */
    private void setupMinRuntimeWatcher() {
        addIntegerWatcher(minRuntimeInput, v -> setMinRuntime(v));
    }

    private void setupMaxRuntimeWatcher() {
        addIntegerWatcher(maxRuntimeInput, v -> setMaxRuntime(v));
    }

    private void setupNetflixSwitch() {
        // Bound here rather than in bindFields, so this setup must run before restoreNetflix uses
        // the switch.
        netflixSwitch = findViewById(R.id.netflix_switch);
        netflixSwitch.setOnCheckedChangeListener((v, b) -> onNetflixChanged(v, b));
    }

    /**
     * A missing or unrecognised saved key falls back to position 0, which is ANY_OF. The method is
     * sent to the presenter directly as well as selected in the spinner, so the presenter has it
     * before the spinner listener runs.
     */
    private void restoreSearchMethod() {
        final String methodKey = preferences.getString("genres_search_method", null);

        int genresSearchMethodPosition = 0;

        if (methodKey != null) {
            final GenresSearchMethod method = GenresSearchMethod.fromKey(methodKey);

            if (method != null) {
                genresSearchMethodPosition = genresSearchMethods.indexOf(method);
            }
        }

        genresSearchMethodSpinner.setSelection(genresSearchMethodPosition);
        final GenresSearchMethod genresSearchMethod = genresSearchMethods.get(genresSearchMethodPosition);
        presenter.setGenresSearchMethod(genresSearchMethod);
    }

    /**
     * Saved ratings are tenths, and the defaults 0 and 100 act as "no bound", so only other values
     * are written back. For example, 75 is shown as "7.5". Locale.US keeps the decimal point a
     * dot, which Float.parseFloat in the watcher accepts; setText also fires that watcher, which
     * sends the same 75 again.
     */
    private void restoreRatings() {
        final int minimumRating = preferences.getInt("minimum_rating", 0);

        if (minimumRating != 0) {
            minRatingInput.setText(String.format(Locale.US, "%.1f", minimumRating * 0.1f));
            presenter.setMinRating(minimumRating);
        }

        final int maximumRating = preferences.getInt("maximum_rating", 100);

        if (maximumRating != 100) {
            maxRatingInput.setText(String.format(Locale.US, "%.1f", maximumRating * 0.1f));
            presenter.setMaxRating(maximumRating);
        }
    }

    /**
     * A saved 0 or Integer.MAX_VALUE means no bound, so those fields stay empty; setText here also
     * fires the integer watcher, which sends the same value to the presenter.
     */
    private void restoreRuntimes() {
        final int minimumRuntime = preferences.getInt("minimum_runtime", 0);

        if (minimumRuntime != 0) {
            minRuntimeInput.setText(String.format("%d", minimumRuntime));
            presenter.setMinRuntime(minimumRuntime);
        }

        final int maximumRuntime = preferences.getInt("maximum_runtime", Integer.MAX_VALUE);

        if (maximumRuntime != Integer.MAX_VALUE) {
            maxRuntimeInput.setText(String.format("%d", maximumRuntime));
            presenter.setMaxRuntime(maximumRuntime);
        }
    }

    /**
     * Defaults to off. setChecked triggers onNetflixChanged only when the state changes, and that
     * updates the genre chips before the presenter is told directly.
     */
    private void restoreNetflix() {
        final boolean isAvailableOnNetflix = preferences.getBoolean("is_available_on_netflix", false);
        netflixSwitch.setChecked(isAvailableOnNetflix);
        presenter.setNetflix(isAvailableOnNetflix);
    }

    /**
     * -1 marks a year that was never saved. Otherwise the spinner is moved to the matching entry,
     * and its listener later passes the parsed year to the presenter.
     */
    private void restoreFromYear() {
        final int fromYear = preferences.getInt("from_year", -1);

        if (fromYear != -1) {
            final String fromYearString = Integer.toString(fromYear);
            final int yearPosition = fromYearAdapter.getPosition(fromYearString);
            fromYearSpinner.setSelection(yearPosition);
        }
    }

    private void restoreToYear() {
        final int toYear = preferences.getInt("to_year", -1);

        if (toYear != -1) {
            final String toYearString = Integer.toString(toYear);
            final int yearPosition = toYearAdapter.getPosition(toYearString);
            toYearSpinner.setSelection(yearPosition);
        }
    }

    /**
     * After recreation, the fragment manager may still hold a picker dialog under the
     * "chooseTraktUsers" tag; handing it to the callback rewires it to this new activity instance.
     * The same callback is reused for dialogs opened by the pick button.
     */
    private void setupTraktUsers() {
        final Consumer<TraktUsersDialogFragment> callback = new TraktUsersCallback(this);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final TraktUsersDialogFragment countriesChooser = (TraktUsersDialogFragment) fragmentManager.findFragmentByTag("chooseTraktUsers");

        if (countriesChooser != null) {
            callback.accept(countriesChooser);
        }

        findViewById(R.id.traktPickUsersButton).setOnClickListener(v -> onTraktUsersClick(callback, v));
    }

    /**
     * Tapping the label opens CountriesFragment as a dialog with no tag.
     */
    private void setupTraktLabel() {
        traktUsersLabel = findViewById(R.id.traktUsersLabel);

        traktUsersLabel.setOnClickListener(v -> onTraktLabelClick(v));
    }

    /**
     * Content and loading views are shown one at a time, always in opposite states.
     */
    @Override
    public void showContent() {
        contentView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void showLoading() {
        contentView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setExcludeHiddenChecked(boolean checked) {
        excludeHiddenCheckBox.setChecked(checked);
    }

    @Override
    public void hideEmptyView() {
        findViewById(R.id.emptyView).setVisibility(View.GONE);
    }

    @Override
    public void showEmptyView() {
        findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
    }

    /**
     * Called by the presenter when hiding movies needs a Trakt login; the OAuth result comes back
     * under REQUEST_EXCLUDE_HIDDEN.
     */
    @Override
    public void onTraktLoginRequired() {
        startTraktOAuth(REQUEST_EXCLUDE_HIDDEN);
    }

    /**
     * The summary is built from the selected genres, the full genre list and the presenter's
     * current any/all method.
     */
    @Override
    public void showGenresSummary(Collection<GenreItem> selectedGenres) {
        final SearchSummaryFormatter formatter = new SearchSummaryFormatter();
        final String summary = formatter.format(selectedGenres, Genre.getAllExceptNone(), presenter.getSearchOptionsBuilder().getGenresSearchMethod(), getResources());
        this.genresSummaryView.setText(summary);
    }

    /**
     * After a successful OAuth for hiding movies, hiding is turned on in the presenter. After a
     * successful OAuth for picking users, the pick button is clicked again, and now that a token
     * exists it opens the picker. Any other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EXCLUDE_HIDDEN) {
            if (resultCode == Activity.RESULT_OK) {
                presenter.setExcludeHidden(true);
            }
        } else if (requestCode == REQUEST_PICK_TRAKT_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                findViewById(R.id.traktPickUsersButton).performClick();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.discover_movies_form, menu);
        final MenuItem item = menu.findItem(R.id.search);
        final Drawable searchIcon = item.getIcon();
        // Tints the search icon white, drawing over the icon's own pixels with SRC_ATOP.
        searchIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.search) {
            onSearchClicked();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Genres are restored on every resume, not in onCreate, so each return to the screen
        // reapplies the set that the last onStop saved.
        restoreGenres();
        restoreGenresExpanded();
    }

    @Override
    protected void onStop() {
        // Saving happens before super.onStop, while presenter and views are still available; the
        // saver reads every filter from the presenter and the content view.
        new SearchFormStateSaver(preferences)
                .begin()
                .bindSearchMethod(presenter)
                .bindFromYear(presenter)
                .bindToYear(presenter)
                .bindMinRating(presenter)
                .bindContentView(contentView)
                .bindMaxRating(presenter)
                .bindMinRuntime(presenter)
                .bindMaxRuntime(presenter)
                .bindNetflix(presenter)
                .bindExcludeHidden(presenter)
                .bindGenres(presenter)
                .apply();

        super.onStop();
    }

    /**
     * A null set means genres were never saved, and then the chips are left as they are. Otherwise
     * all chips are unchecked first, so only saved genres stay selected, and each saved slug is
     * checked. Slugs that Genre.fromSlug cannot resolve are skipped; each change goes through the
     * chip listeners to the presenter.
     */
    private void restoreGenres() {
        final Set<String> genreSlugs = preferences.getStringSet("selected_genres_slugs", null);

        if (genreSlugs != null) {
            for (final Map.Entry<GenreItem, CheckBox> entry : genreCheckBoxes.entrySet()) {
                entry.getValue().setChecked(false);
            }

            for (final String genreSlug : genreSlugs) {
                final Genre genre = Genre.fromSlug(genreSlug);

                if (genre != null) {
                    requireNonNull(genreCheckBoxes.get(genre)).setChecked(true);
                }
            }
        }
    }

    /**
     * With no saved value, the genre section starts expanded.
     */
    private void restoreGenresExpanded() {
        boolean genresExpanded = preferences.getBoolean("are_genres_expanded", true);

        if (genresExpanded) {
            presenter.expandGenres();
        } else {
            presenter.collapseGenres();
        }
    }

    private void sortGenres(List<GenreItem> genres) {
        // GenreComparator is used as the key extractor for Comparator.comparing, so the order
        // comes from the key it produces for each genre.
        Collections.sort(genres, Comparator.comparing(new GenreComparator(this)));
    }

    private String getGenreLabel(GenreItem genre) {
        // Upper-cased with the default locale.
        return getString(genre.getLabelRes()).toUpperCase();
    }

    /**
     * Static bridge that gives callers holding the activity access to the private label lookup.
     */
    public static String genreLabelFor(DiscoverMoviesFormActivity activity, GenreItem genre) {
        return activity.getGenreLabel(genre);
    }

    // While the Netflix filter is on, only genres with a Netflix id stay selectable
    public static void updateGenreCheckBox(GenreItem genre, CheckBox checkBox) {
        final boolean isAvailable = genre.getNetflixId() != null;
        checkBox.setEnabled(isAvailable);

        // Only checked chips are touched: a checked chip without a Netflix id is unchecked, which
        // makes its listener remove the genre, while a checked available chip gets
        // setChecked(true), which changes nothing.
        if (checkBox.isChecked()) {
            checkBox.setChecked(isAvailable);
        }
    }

    /**
     * Passes when either year is null, meaning any, or when the years are equal; 2010 to 2000
     * fails with the invalid-range message.
     */
    private void validateYearRange(Integer fromYear, Integer toYear) {
        if (fromYear != null && toYear != null) {
            if (fromYear > toYear) {
                throw new ValidationException(R.string.from_year_error_invalid_range);
            }
        }
    }

    /**
     * A field error left by a rating watcher blocks the search first. After that, the presenter's
     * bounds are compared, so a minimum of 80 with a maximum of 60 (8.0 and 6.0) fails.
     */
    private void validateRatings() {
        if (minRatingInput.getError() != null || maxRatingInput.getError() != null) {
            throw new ValidationException(R.string.invalid_rating);
        }

        if (presenter.getMinRating() > presenter.getMaxRating()) {
            throw new ValidationException(R.string.minimum_rating_error_invalid_range);
        }
    }

    private void validateRuntimes() {
        // Equal bounds pass; only a minimum greater than the maximum fails.
        if (presenter.getMinRuntime() > presenter.getMaxRuntime()) {
            throw new ValidationException(R.string.minimum_runtime_error_invalid_range);
        }
    }

    /**
     * A presenter that reports the search as invalid stops here with the empty-genres message.
     * Otherwise, each selected Trakt user is mapped to a string through GenreSlugMapper, the
     * resulting set is stored as the exclude-seen-by set, and the built options go to the results
     * screen under "search_options". The view model's user list must hold a value here.
     */
    private void submitSearch() {
        if (!presenter.isSearchValid()) {
            throw new ValidationException(R.string.selected_genres_error_empty);
        }

        final SearchOptions.Builder bundleBuilder = presenter.getSearchOptionsBuilder();
        List<TraktUser> users = Objects.requireNonNull(viewModel.getMutableCountry().getValue());
        HashSet<String> excludeItemsSeenBySlugs = users.stream().map(new GenreSlugMapper()).collect(Collectors.toCollection(HashSet::new));
        bundleBuilder.setExcludeItemsSeenBy(excludeItemsSeenBySlugs);
        Intent intent = new Intent(DiscoverMoviesFormActivity.this, DiscoverMoviesResultsActivity.class);
        intent.putExtra("search_options", bundleBuilder.build());
        startActivity(intent);

        // Analytics are logged only after the results screen has been started, so a failed
        // validation never logs an event.
        saveSearchAnalytics();
    }

    private Unit setMinRuntime(Integer runtime) {
        presenter.setMinRuntime(runtime);
        return Unit.INSTANCE;
    }

    private Unit setMaxRuntime(Integer runtime) {
        presenter.setMaxRuntime(runtime);
        return Unit.INSTANCE;
    }

    /**
     * The collapse button, expand button and summary label only ask the presenter to change state;
     * the presenter decides what the view shows.
     */
    private void onCollapseGenresClick(View view) {
        presenter.collapseGenres();
    }

    private void onExpandGenresClick(View view) {
        presenter.expandGenres();
    }

    private void onExpandGenresLabelClick(View view) {
        presenter.expandGenres();
    }

    private void onExcludeHiddenChanged(CompoundButton buttonView, boolean isChecked) {
        presenter.setExcludeHidden(isChecked);
    }

    /**
     * Turning the filter on runs GenreCheckboxUpdater on every genre/chip pair. Turning it off
     * re-enables all chips but does not re-check any that were unchecked while it was on. The
     * presenter is updated after the chips, so genre removals reach it first.
     */
    private void onNetflixChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            genreCheckBoxes.forEach(new GenreCheckboxUpdater());
        } else {
            for (final CheckBox checkBox : genreCheckBoxes.values()) {
                checkBox.setEnabled(true);
            }
        }

        presenter.setNetflix(isChecked);
    }

    /**
     * Static entry point for attaching this activity's selection listener to a picker dialog, used
     * both for restored dialogs and for new ones.
     */
    public static void registerTraktUsersCallback(DiscoverMoviesFormActivity activity, TraktUsersDialogFragment fragment) {
        activity.setTraktUsersCallback(fragment);
    }

    private void setTraktUsersCallback(TraktUsersDialogFragment fragment) {
        // The listener's argument is cast unchecked to a set of Trakt users.
        fragment.setSelectionListener(v -> saveTraktUsers((Set<TraktUser>) v));
    }

    /**
     * Copies the selection into a new list and sets it on the view model, which makes the observer
     * redraw the selected-user rows.
     */
    private Unit saveTraktUsers(Set<TraktUser> countries) {
        viewModel.getMutableCountry().setValue(new ArrayList<>(countries));
        return Unit.INSTANCE;
    }

    /**
     * With an access token, the picker opens preselected with the current users and is registered
     * for selection callbacks. Without one, the OAuth prompt runs, and a successful result clicks
     * this button again.
     */
    private void onTraktUsersClick(Consumer<TraktUsersDialogFragment> callback, View v) {
        if (ServiceLocator.INSTANCE.getRemoteRepository().getAccessToken() != null) {
            List<TraktUser> currentUsers = Objects.requireNonNull(viewModel.getMutableCountry().getValue());

            final DialogFragment dialogFragment = TraktUsersDialogFragment.create(new HashSet<>(currentUsers));
            dialogFragment.show(getSupportFragmentManager(), "chooseTraktUsers");
            callback.accept((TraktUsersDialogFragment) dialogFragment); // Register callback on the new fragment
        } else {
            startTraktOAuth(REQUEST_PICK_TRAKT_CONTACT);
        }
    }

    private void onTraktLabelClick(View v) {
        final CountriesFragment fragment = new CountriesFragment();
        fragment.show(getSupportFragmentManager(), null);
    }

    /**
     * Years are logged as strings or "any" when null, and genres as the selected count or "all"
     * when none are selected. The boolean flags are logged as "true" or "false", all under the
     * "discover_movies" event.
     */
    private void saveSearchAnalytics() {
        final SearchOptions.Builder bundleBuilder = presenter.getSearchOptionsBuilder();
        final Bundle bundle = new Bundle();
        bundle.putString("genre_search_method", bundleBuilder.getGenresSearchMethod().toString());
        bundle.putString("from_year", bundleBuilder.getFromYear() != null ? bundleBuilder.getFromYear().toString() : "any");
        bundle.putString("to_year", bundleBuilder.getToYear() != null ? bundleBuilder.getToYear().toString() : "any");

        if (bundleBuilder.isGenresEmpty()) {
            bundle.putString("genres", "all");
        } else {
            bundle.putString("genres", Integer.toString(bundleBuilder.getSelectedGenres().size()));
        }

        bundle.putString("exclude_hidden_movies", Boolean.toString(bundleBuilder.getExcludeHiddenMovies()));
        bundle.putString("available_on_netflix", Boolean.toString(bundleBuilder.getAvailableOnNetflix()));

        analytics.logEvent("discover_movies", bundle);
    }

    /**
     * Checks run in order: years, ratings, runtimes, then the presenter's own validity in
     * submitSearch. The first failure shows its message as a toast and nothing is started. A
     * NumberFormatException from any step shows a generic invalid-value toast.
     */
    private void onSearchClicked() {
        try {
            final Integer fromYear = presenter.getFromYear();
            final Integer toYear = presenter.getToYear();

            validateYearRange(fromYear, toYear);
            validateRatings();
            validateRuntimes();

            submitSearch();
        } catch (ValidationException e) {
            Toast.makeText(DiscoverMoviesFormActivity.this, e.getCode(), Toast.LENGTH_SHORT).show();
        } catch (NumberFormatException e) {
            Toast toast = Toast.makeText(DiscoverMoviesFormActivity.this, getString(R.string.all_fields_validation_error_invalid_value), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    private void observeGenres() {
        // Redraws the selected-user rows every time the view model's user list changes.
        viewModel.getMutableCountry().observe(this, users -> showSelectedMedia(users));
    }

    private void observeTraktUser() {
        viewModel.getWatchCountry().observe(this, country -> setTraktUsersText(country));
    }

    /**
     * Used for the runtime fields. Empty text passes null. A valid integer passes its value, for
     * example "120" becomes 120. Text that does not parse, including numbers beyond int range such
     * as "99999999999", passes null and also sets an error on the field. Unlike the rating
     * watchers, bad input here clears the presenter's value instead of keeping it.
     */
    private static void addIntegerWatcher(EditText input, final Function1<Integer, Unit> callback) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String text = editable.toString();

                if (!text.isEmpty()) {
                    try {
                        final int value = Integer.parseInt(text);
                        callback.invoke(value);
                    } catch (NumberFormatException e) {
                        callback.invoke(null);
                        input.setError(input.getContext().getString(R.string.minimum_rating_error_invalid_rating));
                    }
                } else {
                    callback.invoke(null);
                }
            }
        });
    }

    /**
     * Called by the presenter; the genre must be one of the chips built in setupGenreChips, and
     * setChecked fires that chip's listener only when the state changes.
     */
    @Override
    public void checkGenre(GenreItem genre) {
        requireNonNull(genreCheckBoxes.get(genre)).setChecked(true);
    }

    @Override
    public void uncheckGenre(GenreItem genre) {
        requireNonNull(genreCheckBoxes.get(genre)).setChecked(false);
    }

    /**
     * Shows a confirmation dialog first. The positive button starts the OAuth screen with the
     * given request code, and cancel just dismisses the dialog, so onActivityResult is never
     * called.
     */
    private void startTraktOAuth(int requestCode) {
        final Intent intent = new Intent(this, IntegrateTraktOAuthActivity.class);

        new AlertDialog.Builder(this)
                .setTitle(R.string.auth_trakt_title)
                .setPositiveButton(R.string.ok, (d, id) -> startTraktActivityForResult(intent, requestCode, d, id))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Adapts the dialog click signature; the dialog and button id are ignored.
     */
    private void startTraktActivityForResult(Intent intent, int requestCode, DialogInterface d, int id) {
        startActivityForResult(intent, requestCode);
    }
}
