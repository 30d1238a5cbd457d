/*
 * Builds a show-discovery search from a form of year, rating and runtime ranges, genre chips with
 * an any-of or all-of method, network chips and an exclude-seen checkbox. On the search menu
 * action the apply* steps fill a SearchOptions.Builder, and the built options are sent to
 * DiscoverShowsResultsActivity. If a step fails validation, a toast is shown and nothing is
 * launched. The screen switches between the form and a genre summary. onPause saves the form
 * fields to SharedPreferences and onResume loads them back, while checked networks are kept only
 * in the instance-state bundle.
 */
package greenbits.moviepal.feature.search.discover.shows.form

import app.lorlavo.support.AnalyticsLogger
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.firebase.analytics.FirebaseAnalytics
import app.di.ServiceLocator
import app.genre.GenreOption as Genre
import app.genre.GenreOption
import greenbits.moviepal.R
import greenbits.moviepal.feature.search.discover.shows.results.DiscoverShowsResultsActivity
import greenbits.moviepal.feature.search.discover.util.ValidationException
import java.util.Calendar
import java.util.Locale
import app.model.SearchOptions
import app.model.StringValue
import app.genre.GenresSearchMethod
import app.ui.spinner.NumberSpinnerAdapter
import ui.RatingInputFilter
import ui.SearchSummaryFormatter

class DiscoverShowsFormActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var fromYearSpinner: Spinner
    private lateinit var fromYearAdapter: ArrayAdapter<Int>
    private lateinit var toYearSpinner: Spinner
    private lateinit var toYearAdapter: ArrayAdapter<Int>
    private lateinit var minimumRatingField: EditText
    private lateinit var maximumRatingField: EditText
    private lateinit var minimumRuntimeField: EditText
    private lateinit var maximumRuntimeField: EditText
    private lateinit var genresSearchMethodAdapter: ArrayAdapter<GenresSearchMethod>
    private lateinit var genresSearchMethodSpinner: Spinner
    private lateinit var summaryView: TextView

    /**
     * Resolved once on first access, so the first use must come after setContentView. Skipping
     * locking works because only UI-thread callbacks read these views.
     */
    private val formView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.form) }
    private val resultsView by lazy(LazyThreadSafetyMode.NONE) { findViewById<View>(R.id.summaryLayout) }
    /**
     * restoreSelectedNetworks looks chips up with newly built StringValue keys, so those lookups
     * succeed only if StringValue compares by name.
     */
    private val networkChips = HashMap<StringValue, Chip>()
    private val genreChips = HashMap<Genre, Chip>()

    /**
     * Runs from onCreate, before onResume can call showSummary, which needs summaryView assigned
     * in bindClickListeners. Both rating fields share one filter array.
     */
    private fun bindViews() {
        minimumRatingField = findViewById(R.id.minimumRating)
        maximumRatingField = findViewById(R.id.maximumRating)
        val ratingFilters = arrayOf<InputFilter>(RatingInputFilter())
        minimumRatingField.filters = ratingFilters
        maximumRatingField.filters = ratingFilters
        minimumRuntimeField = findViewById(R.id.minimumRuntime)
        maximumRuntimeField = findViewById(R.id.maximumRuntime)

        addNetworkChips()
        initFromYearSpinner()
        initToYearSpinner()
        initGenreChips()
        initGenresSearchMethod()

        bindClickListeners()
    }

    private fun addNetworkChips() {
        val networksGroup = findViewById<ChipGroup>(R.id.allowedNetworks)
        val networks = listOf(
            StringValue("Netflix"),
            StringValue("Disney+"),
            StringValue("Amazon"),
            StringValue("Apple TV+"),
            StringValue("HBO"),
            StringValue("AMC"),
            StringValue("National Geographic"),
            StringValue("Animal Planet"),
            StringValue("Hulu"),
            StringValue("Adult Swim"),
            StringValue("Nickelodeon"),
            StringValue("Peacock")
        )
        for (networkName in networks) {
            // Inflating against the group without attaching gives the chip the group's layout
            // params, and addView then attaches it.
            val chip = layoutInflater.inflate(
                R.layout.network_chip, networksGroup, false
            ) as Chip
            chip.text = networkName.name
            networksGroup.addView(chip)
            networkChips[networkName] = chip
        }
    }

    /**
     * Both the edit button and the summary text bring the form back, so one listener instance
     * serves both.
     */
    private fun bindClickListeners() {
        findViewById<View>(R.id.showSummary).setOnClickListener { showSummary() }
        val showFormListener = View.OnClickListener {
            formView.visibility = View.VISIBLE
            resultsView.visibility = View.GONE
        }
        findViewById<View>(R.id.editSearch).setOnClickListener(showFormListener)
        summaryView = findViewById(R.id.text)
        summaryView.setOnClickListener(showFormListener)
    }

    /**
     * Hides the form and renders the current genre choice and search method. The method spinner is
     * filled with two items in initGenresSearchMethod, so it has a selected position to read.
     */
    private fun showSummary() {
        formView.visibility = View.GONE
        resultsView.visibility = View.VISIBLE
        summaryView.text = SearchSummaryFormatter().format(
            selectedGenres,
            GenreOption.getAllOptions(),
            genresSearchMethodAdapter.getItem(
                genresSearchMethodSpinner.selectedItemPosition
            )!!,
            resources
        )
    }

    /**
     * Rebuilt from the chip states on every read, so it always reflects the current checks and
     * returns a fresh set.
     */
    private val selectedGenres: Set<Genre>
        get() {
            val selectedGenres: MutableSet<Genre> = HashSet()
            for ((genre, chip) in genreChips) {
                if (chip.isChecked) {
                    selectedGenres.add(genre)
                }
            }
            return selectedGenres
        }

    /**
     * The list holds the 0 entry and then every year from the current year plus three down to
     * 1900. For a current year Y that makes Y − 1896 years plus the 0 entry.
     */
    private fun createYearSpinner(spinnerId: Int, prompt: Int): Pair<Spinner, NumberSpinnerAdapter> {
        val spinner = findViewById<Spinner>(spinnerId)

        // 0 stands for "no year limit"
        val years: MutableList<Int> = ArrayList()
        years.add(0)
        for (year in Calendar.getInstance()[Calendar.YEAR] + 3 downTo 1900) {
            years.add(year)
        }

        val adapter = NumberSpinnerAdapter(this, years, prompt)
        spinner.adapter = adapter
        return Pair(spinner, adapter)
    }

    private fun initFromYearSpinner() {
        val (spinner, adapter) = createYearSpinner(
            R.id.fromYear, R.string.discover_shows_from_year_prompt
        )
        fromYearSpinner = spinner
        fromYearAdapter = adapter
    }

    private fun initToYearSpinner() {
        val (spinner, adapter) = createYearSpinner(
            R.id.toYear, R.string.discover_shows_to_year_prompt
        )
        toYearSpinner = spinner
        toYearAdapter = adapter
    }

    private fun initGenreChips() {
        // Sorted by the localized label, uppercased with the root locale, so the order follows the
        // displayed text and ignores letter case.
        val genres = GenreOption
            .getAllOptions()
            .sortedBy { getString(it.labelRes).uppercase(Locale.ROOT) }
        val genresGroup = findViewById<ChipGroup>(R.id.genres)
        for (genre in genres) {
            val chip = layoutInflater.inflate(
                R.layout.discover_chip, null
            ) as Chip
            chip.isCheckable = true
            // Every genre starts checked, so by default all genres are included, and
            // applyGenreFilter later turns that into an empty genre list.
            chip.isChecked = true
            chip.setText(genre.labelRes)
            genresGroup.addView(chip)
            genreChips[genre] = chip
        }
        findViewById<Button>(R.id.selectAll).setOnClickListener {
            for (chip in genreChips.values) chip.isChecked = true
        }
        findViewById<Button>(R.id.deselectAll).setOnClickListener {
            for (chip in genreChips.values) chip.isChecked = false
        }
    }

    private fun initGenresSearchMethod() {
        val values: MutableList<GenresSearchMethod> = ArrayList()
        values.add(GenresSearchMethod.ANY_OF)
        values.add(GenresSearchMethod.ALL_OF)
        // Both the closed spinner view and its drop-down rows replace the default text with a
        // localized label for the method.
        genresSearchMethodAdapter = object : ArrayAdapter<GenresSearchMethod>(this, android.R.layout.simple_spinner_dropdown_item, values) {
            override fun getDropDownView(
                position: Int,
                convertView: View?,
                parent: ViewGroup
            ): View {
                val view = super.getDropDownView(position, convertView, parent) as TextView
                view.text = getString(
                    when (getItem(position)!!) {
                        GenresSearchMethod.ANY_OF -> R.string.discover_shows_genres_search_method_any_of
                        GenresSearchMethod.ALL_OF -> R.string.discover_shows_genres_search_method_all_of
                    }
                )
                return view
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.text = getString(
                    when (getItem(position)!!) {
                        GenresSearchMethod.ANY_OF -> R.string.discover_shows_genres_search_method_any_of
                        GenresSearchMethod.ALL_OF -> R.string.discover_shows_genres_search_method_all_of
                    }
                )
                return view
            }
        }
        genresSearchMethodSpinner = findViewById(R.id.genresSearchMethod)
        genresSearchMethodSpinner.adapter = genresSearchMethodAdapter
    }

    /**
     * enableEdgeToEdge lets content draw under the system bars. The main view gets left, top and
     * right padding while keeping its own bottom padding, and the content root gets a bottom
     * margin equal to the bar height. Each listener returns the insets unconsumed so children
     * still receive them.
     */
    private fun setupInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.paddingBottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.contentRootView)) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            mlp.bottomMargin = systemBars.bottom
            insets
        }
    }

    private fun applyYearRange(builder: SearchOptions.Builder) {
        val fromYear = fromYear
        val toYear = toYear
        // Only checked when both ends are set. A null end means no limit on that side, so a from
        // year later than the to year is the only rejected case.
        if (fromYear != null && toYear != null && fromYear > toYear) {
            throw ValidationException(R.string.from_year_after_to_year_error)
        }
        builder.fromYear = fromYear
        builder.toYear = toYear
    }

    /**
     * Maps the 0 entry to null. onPause stores this value, and onResume turns null back into
     * position 0.
     */
    private val fromYear: Int?
        get() {
            val fromYear = fromYearAdapter.getItem(fromYearSpinner.selectedItemPosition)!!
            if (fromYear == 0) return null
            return fromYear
        }

    private val toYear: Int?
        get() {
            val toYear = toYearAdapter.getItem(toYearSpinner.selectedItemPosition)!!
            if (toYear == 0) return null
            return toYear
        }

    /**
     * getOrThrow rethrows the NumberFormatException captured by parseOptionalField, and
     * submitSearch catches it. The comparison uses the tenths scale.
     */
    private fun applyRatingRange(builder: SearchOptions.Builder) {
        val minimum = minimumRating.getOrThrow()
        val maximum = maximumRating.getOrThrow()
        if (minimum > maximum) {
            throw ValidationException(R.string.minimum_rating_greater_than_maximum_rating_error)
        }
        builder.minimumRating = minimum
        builder.maximumRating = maximum
    }

    // Ratings are kept in tenths
    private val minimumRating: Result<Int>
        get() = parseOptionalField(minimumRatingField, 0) {
            // For example, "7.5" gives 75 and "7.55" gives about 75.5, which toInt truncates to
            // 75. toFloat accepts "NaN" and "Infinity", and a large exponent can overflow to
            // infinity, so the finiteness check sends these to the invalid-format path as well.
            val rating = it.toFloat() * 10
            if (!rating.isFinite()) throw NumberFormatException("Value must be finite")
            rating.toInt()
        }

    private val maximumRating: Result<Int>
        get() = parseOptionalField(maximumRatingField, 100) {
            val rating = it.toFloat() * 10
            if (!rating.isFinite()) throw NumberFormatException("Value must be finite")
            rating.toInt()
        }

    private fun applyRuntimeRange(builder: SearchOptions.Builder) {
        val minimum = minimumRuntime.getOrThrow()
        val maximum = maximumRuntime.getOrThrow()
        if (minimum > maximum) {
            throw ValidationException(R.string.minimum_runtime_greater_than_maximum_runtime_error)
        }
        builder.minimumRuntime = minimum
        builder.maximumRuntime = maximum
    }

    /**
     * An empty field means 0. A value too large for Int, or any non-digit text, makes toInt throw
     * and yields a failure.
     */
    private val minimumRuntime: Result<Int>
        get() = parseOptionalField(minimumRuntimeField, 0) { it.toInt() }

    private val maximumRuntime: Result<Int>
        get() = parseOptionalField(
            maximumRuntimeField, Integer.MAX_VALUE
        ) { it.toInt() }

    /**
     * Rejects a search with no genre checked. When every chip is checked the builder's genres are
     * cleared, so an all-genres search carries no genre list at all.
     */
    private fun applyGenreFilter(builder: SearchOptions.Builder) {
        val genresSearchMethod = genresSearchMethodAdapter.getItem(
            genresSearchMethodSpinner.selectedItemPosition
        )!!
        builder.genresSearchMethod = genresSearchMethod
        for (genre in selectedGenres) builder.addGenre(genre)
        if (builder.selectedGenres.isEmpty()) {
            throw ValidationException(
                R.string.validation_at_least_one_genre
            )
        }
        if (builder.selectedGenres.size == genreChips.size) builder.clearGenres()
    }

    /**
     * Sends the names of the checked network chips. If none is checked the set is empty, and it is
     * still assigned.
     */
    private fun applyNetworkFilter(builder: SearchOptions.Builder) {
        val networks = networkChips.entries
            .asSequence()
            .filter { (_, chip) -> chip.isChecked }
            .map { (networkName, _) -> networkName.name }
            .toSet()
        builder.networks = networks
    }

    /**
     * When the checkbox is checked, adds the remote repository's slug to excludeItemsSeenBy. A
     * null slug adds nothing, so the option then has no effect.
     */
    private fun applyRegionFilter(builder: SearchOptions.Builder) {
        val excludeUnreleased = findViewById<CheckBox>(R.id.excludeSeenItems).isChecked
        if (excludeUnreleased) {
            val userId = ServiceLocator.instance.remoteRepository.getSlug()
            userId?.let(builder.excludeItemsSeenBy::add)
        }
    }

    private fun submitSearch() {
        // The network and region steps come first because they cannot throw. The validating steps
        // follow, and the first failure skips the rest, the launch and the analytics event.
        try {
            val builder = SearchOptions.Builder()
            applyNetworkFilter(builder)
            applyRegionFilter(builder)
            applyYearRange(builder)
            applyRatingRange(builder)
            applyRuntimeRange(builder)
            applyGenreFilter(builder)

            val intent = Intent(
                this,
                DiscoverShowsResultsActivity::class.java
            )
                .putExtra(
                    "search_options",
                    builder.build()
                )
            startActivity(intent)

            // Logged only after the results activity has started, so failed validations are never
            // counted.
            val analytics = FirebaseAnalytics.getInstance(this)
            AnalyticsLogger.logEvent(analytics, "discover_shows", null)
        } catch (e: ValidationException) {
            Toast.makeText(this, e.code, Toast.LENGTH_SHORT).show()
        } catch (e: NumberFormatException) {
            Toast.makeText(this, getString(R.string.invalid_format), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Empty text returns the default. Any other text, including whitespace, goes to the parser.
     * Only NumberFormatException is captured as a failure, so submitSearch can rethrow it while
     * onPause falls back to defaults.
     */
    private fun parseOptionalField(
        field: EditText,
        defaultValue: Int,
        parser: (String) -> Int
    ): Result<Int> {
        val text = field.text.toString()
        return if (text.isNotEmpty()) {
            try {
                Result.success(parser(text))
            } catch (e: NumberFormatException) {
                Result.failure(e)
            }
        } else {
            Result.success(defaultValue)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.discover_shows_activity)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Loaded here because onResume and onPause both read and write through this file.
        prefs = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE)

        // The chips must exist before restoreSelectedNetworks can check them from the bundle.
        bindViews()
        setupInsets()
        restoreSelectedNetworks(savedInstanceState)
    }

    /**
     * Checks every saved network name and never unchecks any, so chips that were not saved keep
     * their inflated state. The key is always written in onSaveInstanceState, so a non-null bundle
     * from this activity contains it.
     */
    private fun restoreSelectedNetworks(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            val savedNetworks = savedInstanceState.getStringArray(KEY_SELECTED_NETWORKS)!!
            val networkNames = savedNetworks.map { StringValue(it) }
            for (networkName in networkNames) {
                networkChips[networkName]!!.isChecked = true
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.discover_shows, menu)
        // Tints the search icon white.
        menu.findItem(R.id.action_search).icon!!
            .colorFilter = PorterDuffColorFilter(
                Color.WHITE, PorterDuff.Mode.SRC_ATOP
        )
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            R.id.action_search -> {
                submitSearch()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Fields that fail to parse are saved as their defaults, for example 0 and 100 for the rating
     * bounds. Checked networks are not saved here.
     */
    override fun onPause() {
        DiscoverShowsPreferences(prefs)
            .edit()
            .setFromYear(fromYear)
            .setToYear(toYear)
            .setMinimumRating(minimumRating.getOrNull() ?: 0)
            .setMaximumRating(maximumRating.getOrNull() ?: 100)
            .setMinimumRuntime(minimumRuntime.getOrNull() ?: 0)
            .setMaximumRuntime(maximumRuntime.getOrNull() ?: Integer.MAX_VALUE)
            .setGenresSearchMethod(
                genresSearchMethodAdapter.getItem(
                    genresSearchMethodSpinner.selectedItemPosition
                )!!
            )
            .setSelectedGenres(selectedGenres)
            .setFormVisible(formView.visibility == View.VISIBLE)
            .commit()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        val preferences = DiscoverShowsPreferences(prefs)
        // A saved null year, or a year no longer in the list, makes getPosition return -1, which
        // falls back to position 0, the no-limit entry.
        fromYearSpinner.setSelection(
            indexOfOrDefault(fromYearAdapter, preferences.fromYear, 0)
        )
        toYearSpinner.setSelection(
            indexOfOrDefault(toYearAdapter, preferences.toYear, 0)
        )

        // A default value leaves its field untouched. Other values are converted back from tenths,
        // for example 75 is shown as "7.5".
        var rating = preferences.minimumRating
        if (rating != 0) {
            minimumRatingField.setText((rating / 10.0).toString())
        }
        rating = preferences.maximumRating
        if (rating != 100) {
            maximumRatingField.setText((rating / 10.0).toString())
        }

        var runtime = preferences.minimumRuntime
        if (runtime != 0) {
            minimumRuntimeField.setText("$runtime")
        }
        runtime = preferences.maximumRuntime
        if (runtime != Integer.MAX_VALUE) {
            maximumRuntimeField.setText("$runtime")
        }

        genresSearchMethodSpinner.setSelection(
            genresSearchMethodAdapter.getPosition(preferences.genresSearchMethod)
        )

        // An empty saved set leaves every chip as it is. Otherwise genres missing from the set are
        // unchecked, and none are checked here, which relies on all chips starting checked in
        // initGenreChips.
        val selectedGenres = preferences.selectedGenres
        if (selectedGenres.isNotEmpty()) {
            for ((genre, chip) in genreChips) {
                if (!selectedGenres.contains(genre)) chip.isChecked = false
            }
        }

        // Reopens the summary view if the user left the screen while it was shown.
        if (!preferences.isFormVisible) showSummary()
    }

    /**
     * ArrayAdapter.getPosition returns -1 when the value, including null, is not in the list.
     */
    private fun <T> indexOfOrDefault(adapter: ArrayAdapter<T>, value: T?, default: Int): Int {
        return adapter.getPosition(value).let { if (it == -1) default else it }
    }

    /**
     * Networks live only in this bundle, so they survive recreation but not a fresh launch of the
     * activity.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArray(
            KEY_SELECTED_NETWORKS,
            networkChips.entries
                .filter { (_, chip) -> chip.isChecked }
                .map { (networkName, _) -> networkName.name }
                .toTypedArray()
        )
    }

    companion object {
        const val PREFS_FILE_NAME = "discover_shows_preferences"
        private const val KEY_SELECTED_NETWORKS = "selected_networks"
    }
}
