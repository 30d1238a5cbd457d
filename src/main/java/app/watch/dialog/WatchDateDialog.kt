/*
 * Lets the user say when a movie, show, season or episode was watched: never, on its air date, or
 * at a picked date and time. The factory methods store the item in the arguments, onCreate reads
 * it back, and the mode getter derives the mode from which fields are non-null; that mode picks
 * the title, the air date and which progress handler runs. onCreateDialog builds the views and
 * seeds both pickers, while onStart disables OK and subscribes to the view model's LiveData. A
 * result either dismisses with a toast, on failure or when the item is already fully seen, or
 * reveals the date controls and enables OK, which then reports a ZonedDateTime, or null for never,
 * to the listener.
 */
package app.watch.dialog

import greenbits.moviepal.R

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.model.Episode
import app.model.Season
import app.model.SeenStatus
import app.model.getCompletionPercent
import app.model.getShowCompletionPercent
import app.model.Show
import app.model.ShowWatchedProgress
import app.model.TitleDetails
import app.lorlavo.support.DateFormats
import app.ui.ErrorMessages
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import trakt.sync.viewmodel.SeenMoviesViewModel

/**
 * A dialog to select a watch date (or relative date such as that series/movie has never been
 * watched yet) for a given entity.
 *
 * You may pass a movie, a season, an episode or a TV show.
 */
class WatchDateDialog : DialogFragment() {
    /**
     * Receives the outcome: onDateSelected gets null for the never-watched choice and a zoned time
     * otherwise, and onCancelled is called from the remove-from-history button.
     */
    interface Listener {
        fun onCancelled()
        fun onDateSelected(time: ZonedDateTime?)
    }

    /**
     * Never stored; the mode getter recomputes it on each access from which argument fields are
     * set.
     */
    private enum class Mode {
        MOVIE,
        SHOW,
        SEASON,
        EPISODE,
    }

    /**
     * Each factory writes only the keys its mode needs, and onCreate reads them back under the
     * same key strings, so a key must be renamed in both places.
     */
    companion object {
        /**
         * The season goes in only as a number, so the episode handler matches progress by
         * seasonNumber; movie and season stay null, so the mode resolves to EPISODE.
         */
        fun newForEpisode(show: Show, seasonNumber: Int, episode: Episode): WatchDateDialog =
            WatchDateDialog().apply {
                arguments =
                    Bundle().apply {
                        putSerializable("show", show)
                        putInt("season_number", seasonNumber)
                        putSerializable("episode", episode)
                    }
            }

        @JvmStatic
        fun newForMovie(movie: TitleDetails): WatchDateDialog =
            WatchDateDialog().apply {
                arguments = Bundle().apply { putSerializable("movie", movie) }
            }

        /**
         * Both show and season are stored, and the mode getter checks season before falling back
         * to SHOW, so this yields SEASON.
         */
        fun newForSeason(show: Show, season: Season): WatchDateDialog =
            WatchDateDialog().apply {
                arguments =
                    Bundle().apply {
                        putSerializable("show", show)
                        putSerializable("season", season)
                    }
            }

        /**
         * With only the show stored, every check in the mode getter falls through to SHOW.
         */
        fun newForShow(show: Show): WatchDateDialog =
            WatchDateDialog().apply {
                arguments = Bundle().apply { putSerializable("show", show) }
            }

        /**
         * 22:00 local time seeds the time picker and is also the time of day used for the air-date
         * choice.
         */
        private val DEFAULT_TIME: LocalTime = LocalTime.of(22, 0)
    }

    /**
     * Not saved with the instance state; each callback goes through ?. and is skipped while no
     * listener is set.
     */
    private var listener: Listener? = null
    private var movie: TitleDetails? = null
    private var show: Show? = null
    private var season: Season? = null
    /**
     * Is 0 when the arguments have no season_number, as getInt defaults to 0; only the episode
     * handler reads it.
     */
    private var seasonNumber: Int = 0
    private var episode: Episode? = null

    /**
     * Created in onCreate, which runs before onCreateDialog and onStart, both of which depend on
     * it.
     */
    private lateinit var viewModel: SeenMoviesViewModel

    /**
     * These lateinit views are assigned in onCreateDialog; reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dateSelectionLayout: ViewGroup
    private lateinit var radioGroup: RadioGroup
    private lateinit var watchedDatePicker: DatePicker
    private lateinit var watchedTimePicker: TimePicker
    private lateinit var userPromptView: TextView
    private lateinit var removeFromHistoryButton: Button
    private lateinit var dividerView: View
    private lateinit var loadingIndicator: ProgressBar

    /**
     * Assigned in onStart after super.onStart(), which shows the dialog, so the AlertDialog's
     * button exists by then.
     */
    private lateinit var positiveButton: Button

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    /**
     * Inflates with a null parent because the AlertDialog supplies the container, binds every view
     * field, and seeds the pickers with today's date at DEFAULT_TIME.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = LayoutInflater.from(requireContext())
        val customView = inflater.inflate(R.layout.dialog_watch_date_time, null)

        // OK runs submitSelection; Cancel only dismisses and calls no listener method.
        val builder =
            AlertDialog.Builder(requireContext())
                .setTitle(titleResId)
                .setView(customView)
                .setPositiveButton(R.string.dialog_ok) { _, _ -> submitSelection() }
                .setNegativeButton(R.string.textCancel) { _, _ -> dismissDialog() }

        val dialog = builder.create()

        // The fields must be assigned before setupRadioGroup, whose change listener touches
        // radioGroup and both pickers.
        dateSelectionLayout = customView.findViewById(R.id.layout_watched_at_datepicker)
        radioGroup = customView.findViewById(R.id.radiogroup_watched_at_dialog)
        watchedDatePicker = customView.findViewById(R.id.datepicker_watched_at_dialog)
        watchedTimePicker = customView.findViewById(R.id.timepicker_watched_at)
        userPromptView = customView.findViewById(R.id.tv_user_display_text)
        removeFromHistoryButton = customView.findViewById(R.id.button_remove_show_from_history)
        dividerView = customView.findViewById(R.id.divider)
        loadingIndicator = customView.findViewById(R.id.progressbar_loading_watched_at)
        setupRadioGroup(customView)

        // Initialize with today's date.
        val date = LocalDate.now()
        // The label and the picker start on the same date; initDatePicker also keeps the label in
        // step with later picks.
        bindDateView(customView)
            .also { it.text = DateFormats.mediumDateFormatter().format(date) }
            .also { initDatePicker(it, date) }

        // Initialize with the default time.
        bindTimeView(customView)
            .also { it.text = DateFormats.timeFormatter(customView.context).format(DEFAULT_TIME) }
            .also { setupTimePicker(it, DEFAULT_TIME) }

        // This local val shadows the field but finds the same view; the season and show handlers
        // may later replace this click listener.
        val removeFromHistoryButton = customView.findViewById<Button>(R.id.button_remove_show_from_history)
        removeFromHistoryButton.setOnClickListener {
            listener?.onCancelled()
            dismiss()
        }
        // Movie and episode never show the prompt, the remove button or the divider; season and
        // show decide this later from the watched counts.
        if (mode == Mode.MOVIE || mode == Mode.EPISODE) {
            userPromptView.visibility = View.GONE
            removeFromHistoryButton.visibility = View.GONE
            dividerView.visibility = View.GONE
        }

        return dialog
    }

    /**
     * Restores the item from the arguments and builds the view model with repositories taken from
     * ServiceLocator.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme)

        // On recreation the dialog dismisses itself, but arguments are still read so the fields
        // are set when the view model factory is built below.
        if (savedInstanceState != null) {
            dismiss()
        }
        val args = requireArguments()
        movie = args.getSerializable("movie") as TitleDetails?
        show = args.getSerializable("show") as Show?
        season = args.getSerializable("season") as Season?
        seasonNumber = args.getInt("season_number")
        episode = args.getSerializable("episode") as Episode?
        val factory =
            ServiceLocator
                .run {
                    // Only movie and show go to the factory; season and episode are used here to
                    // pick entries out of the returned progress.
                    SeenMoviesViewModel.SeenMoviesViewModelFactory(movie, show, showRepository, remoteRepository)
                }
        // ViewModelProvider scoped to this fragment hands back the existing view model after a
        // configuration change instead of building a new one.
        viewModel = ViewModelProvider(this, factory).get(SeenMoviesViewModel::class.java)
    }

    /**
     * Writes the item fields under the same keys the factory methods use for the arguments.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("movie", movie)
        outState.putSerializable("show", show)
        outState.putSerializable("season", season)
        outState.putInt("season_number", seasonNumber)
        outState.putSerializable("episode", episode)
    }

    /**
     * OK stays disabled until an observer decides the item is not already fully seen; both
     * observers are registered in every mode.
     */
    override fun onStart() {
        super.onStart()
        positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        observeMovieStatus()
        observeWatchStatus()
    }

    /**
     * Failure shows an error toast and dismisses; SEEN shows the already-seen toast and dismisses;
     * any other status reveals the date controls and enables OK.
     */
    private fun observeMovieStatus() {
        // Show a dialog for selecting watched at time again only if movie has not been seen.
        viewModel.loadingState.observe(this) { result ->
            if (result.isFailure) {
                val error = result.exceptionOrNull() as Exception
                ErrorMessages.createErrorToast(requireContext(), R.string.cmn_text_status_error, error)
                dismiss()
            } else {
                val movieSeenStatus = result.getOrThrow() as SeenStatus
                if (movieSeenStatus == SeenStatus.SEEN) {
                    Toast.makeText(requireContext(), R.string.wd_already_seen_toast_text, Toast.LENGTH_SHORT).show()
                    dismiss()
                } else {
                    dateSelectionLayout.visibility = View.VISIBLE
                    loadingIndicator.visibility = View.GONE
                    positiveButton.isEnabled = true
                }
            }
        }
    }

    /**
     * Dispatches each successful progress result by mode; a result arriving in MOVIE mode hits the
     * else branch and throws RuntimeException.
     */
    private fun observeWatchStatus() {
        // Check to see if we need to ask the user for the watched day (date)
        viewModel.watchedMovies.observe(this) { result ->
            if (result.isFailure) {
                val error = result.exceptionOrNull() as Exception
                ErrorMessages.createErrorToast(requireContext(), R.string.cmn_text_status_error, error)
                dismiss()
            } else {
                val progress: ShowWatchedProgress = result.getOrThrow()
                when (mode) {
                    Mode.SHOW -> handleShowData(progress)
                    Mode.SEASON -> handleSeasonData(progress)
                    Mode.EPISODE -> handleEpisodeData(progress)
                    else -> throw RuntimeException("Other modes should not reach here, but mode was $mode.")
                }
            }
        }
    }

    /**
     * Example: with seasonNumber 2 and episode number 5, only season 2's episodes are scanned, and
     * a completed number 5 triggers toast and dismiss; an uncompleted entry or none at all falls
     * through and enables the controls.
     */
    private fun handleEpisodeData(progress: ShowWatchedProgress) {
        // Look for a watched entry of this episode within the season with the matching number.
        progress
            .seasonsWatchedProgress
            .asSequence()
            .filter { it.seasonNumber == seasonNumber }
            .flatMap { it.episodesWatchedProgress.asSequence() }
            .find { it.number == episode!!.number && it.completed }
            ?.run {
                // There was a watched entry for the same episode.
                Toast.makeText(requireContext(), R.string.wd_already_seen_toast_text, Toast.LENGTH_SHORT).show()
                dismiss()
                // Because run is inline, this return leaves handleEpisodeData itself, so the
                // controls below stay hidden.
                return
            }
        dateSelectionLayout.visibility = View.VISIBLE
        loadingIndicator.visibility = View.GONE
        positiveButton.isEnabled = true
    }

    /**
     * A missing season entry gives the unknown-season toast, 100 percent gives the already-seen
     * toast, and anything else reveals the controls with an optional prompt.
     */
    private fun handleSeasonData(progress: ShowWatchedProgress) {
        val progressCurrentSeason =
            progress
                .seasonsWatchedProgress
                .find {
                    // Matches on the Season object's number, whereas the episode handler uses the
                    // separate seasonNumber field.
                    it.seasonNumber == season!!.number
                } ?: run {
                // No progress entry for this season.
                Toast.makeText(requireContext(), R.string.error_unknown_season, Toast.LENGTH_SHORT).show()
                dismiss()
                // Returns from handleSeasonData through the inline run, so progressCurrentSeason
                // is non-null from here on.
                return
            }

        // Compared exactly with 100, so any other value, 99 for instance, keeps the dialog open.
        val seasonProgress = progressCurrentSeason.getCompletionPercent()
        if (seasonProgress == 100) { // User has seen all episodes on the season.
            Toast.makeText(requireContext(), R.string.wd_already_seen_toast_text, Toast.LENGTH_SHORT).show()
            dismiss()
        } else {
            dateSelectionLayout.visibility = View.VISIBLE
            loadingIndicator.visibility = View.GONE
            // Give an idea which episodes have been watched so a date spread is carried out easily.
            val seenEpisodes = progressCurrentSeason.numCompletedEpisodes
            val totalEpisodes = progressCurrentSeason.numAiredEpisodes
            // Example: 3 seen of 10 aired fills the prompt with 3 and 10 and rewires the remove
            // button; 0 seen hides the prompt, the button and the divider.
            if (seenEpisodes > 0) {
                userPromptView.text = requireContext().getString(R.string.wd_user_prompt_watched_at, seenEpisodes, totalEpisodes)
                removeFromHistoryButton.setOnClickListener { onRemoveFromHistoryClicked(it) }
            } else {
                userPromptView.visibility = View.GONE
                removeFromHistoryButton.visibility = View.GONE
                dividerView.visibility = View.GONE
            }
            positiveButton.isEnabled = true
        }
    }

    /**
     * Same effect as the click listener set in onCreateDialog: onCancelled, then dismiss; the view
     * argument is not used.
     */
    private fun onRemoveFromHistoryClicked(view: View) {
        listener?.onCancelled()
        dismiss()
    }

    /**
     * Mirrors the season handler but uses whole-show completion and counts; there is no
     * missing-entry case here.
     */
    private fun handleShowData(progress: ShowWatchedProgress) {
        if (progress.getShowCompletionPercent() == 100) {
            // User has seen all episodes of the show.
            Toast.makeText(requireContext(), R.string.wd_already_seen_toast_text, Toast.LENGTH_SHORT).show()
            dismiss()
        } else {
            dateSelectionLayout.visibility = View.VISIBLE
            loadingIndicator.visibility = View.GONE
            // Give an idea which episodes have been watched so a date spread is carried out easily.
            val seenEpisodes = progress.numCompletedEpisodes
            val totalEpisodes = progress.numAiredEpisodes
            if (seenEpisodes > 0) {
                userPromptView.text = requireContext().getString(R.string.wd_user_prompt_watched_at, seenEpisodes, totalEpisodes)
                removeFromHistoryButton.setOnClickListener { onRemoveFromHistoryClickedShow(it) }
            } else {
                userPromptView.visibility = View.GONE
                removeFromHistoryButton.visibility = View.GONE
                dividerView.visibility = View.GONE
            }
            positiveButton.isEnabled = true
        }
    }

    private fun onRemoveFromHistoryClickedShow(view: View) {
        listener?.onCancelled()
        dismiss()
    }

    /**
     * Closes without calling the listener, unlike OK or the remove button.
     */
    private fun dismissDialog() {
        dismiss()
    }

    /**
     * Maps the checked radio button to a result: never gives null, aired gives airDate at
     * DEFAULT_TIME, and any other button reads the two pickers; every time is zoned with the
     * system default.
     */
    private fun submitSelection() {
        when (radioGroup.checkedRadioButtonId) {
            R.id.radio_watch_at_never_watched -> {
                listener?.onDateSelected(null)
            }
            // setupRadioGroup hides this option when airDate is null, and airDate is read only
            // when a listener is set.
            R.id.radio_watch_at_episode_aired -> {
                listener?.let { currentListener ->
                    val date = airDate!!
                    val time = date.atTime(DEFAULT_TIME)
                    currentListener.onDateSelected(time.atZone(ZoneId.systemDefault()))
                }
            }
            else -> {
                val year = watchedDatePicker.year
                val month =
                    watchedDatePicker.month +
                        1
                // Because DatePicker is zero-based.
                val day = watchedDatePicker.dayOfMonth
                // currentHour is always 0 to 23, whatever the picker displays, which is the range
                // LocalDateTime.of expects.
                val hour = watchedTimePicker.currentHour
                val minute = watchedTimePicker.currentMinute
                // atZone resolves a local time that falls in a daylight-saving gap by shifting it
                // forward, so the reported time can differ from the picked one.
                val time = LocalDateTime.of(year, month, day, hour, minute)
                listener?.onDateSelected(time.atZone(ZoneId.systemDefault()))
            }
        }
    }

    /**
     * monthValue - 1 converts java.time's 1-based month to DatePicker's 0-based month; the
     * callback refreshes the label on every change.
     */
    private fun initDatePicker(
        dateView: TextView,
        date: LocalDate,
    ) {
        watchedDatePicker.init(date.year, date.monthValue - 1, date.dayOfMonth) { picker, year, monthOfYear, dayOfMonth ->
            updateDateText(dateView, picker, year, monthOfYear, dayOfMonth)
        }
    }

    private fun updateDateText(
        dateView: TextView,
        picker: DatePicker,
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
    ) {
        // Undoes the zero-based month, e.g. monthOfYear 11 from the picker becomes month 12.
        val date = LocalDate.of(year, monthOfYear + 1, dayOfMonth)
        val text = DateFormats.mediumDateFormatter().format(date)
        dateView.text = text
    }

    private fun bindDateView(view: View): TextView {
        val dateView = view.findViewById<TextView>(R.id.tv_watched_at_dialog_date)
        dateView.setOnClickListener { toggleDatePicker(it) }
        return dateView
    }

    /**
     * Opening the date picker closes the time picker so at most one is open; a second tap on the
     * label hides it again.
     */
    private fun toggleDatePicker(view: View) {
        if (watchedDatePicker.visibility == View.VISIBLE) {
            watchedDatePicker.visibility = View.GONE
        } else {
            watchedDatePicker.visibility = View.VISIBLE
            watchedTimePicker.visibility = View.GONE
        }
    }

    /**
     * Read once, when onCreateDialog builds the AlertDialog.
     */
    private val titleResId: Int
        get() =
            when (mode) {
                Mode.SHOW -> R.string.wd_dialog_heading_show
                Mode.EPISODE -> R.string.wd_dialog_heading_episode
                Mode.MOVIE -> R.string.wd_dialog_heading_movie
                Mode.SEASON -> R.string.wd_dialog_heading_season
            }

    /**
     * Never and aired hide the whole date/time block and both pickers; any other button shows the
     * block, with the pickers still toggled by their labels.
     */
    private fun setupRadioGroup(customView: View) {
        val allSetDialogControls = customView.findViewById<ViewGroup>(R.id.layout_watched_at_date_time)
        radioGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == R.id.radio_watch_at_never_watched ||
                checkedId == R.id.radio_watch_at_episode_aired
            ) {
                allSetDialogControls.visibility = View.GONE
                watchedDatePicker.visibility = View.GONE
                watchedTimePicker.visibility = View.GONE
            } else {
                allSetDialogControls.visibility = View.VISIBLE
            }
        }
        // The change listener is set before this check, so it fires and the date/time block starts
        // hidden.
        radioGroup.check(R.id.radio_watch_at_never_watched)
        // Without an air date the aired option is hidden, which keeps submitSelection from
        // reaching airDate!! through it.
        if (airDate == null) radioGroup.findViewById<View>(R.id.radio_watch_at_episode_aired).visibility = View.GONE
    }

    /**
     * The day the movie, episode, season or show first aired. It is null when that is unknown,
     * and then the aired option is hidden.
     */
    private val airDate: LocalDate?
        get() =
            when (mode) {
                // The mode getter picks MOVIE, SEASON and EPISODE only when that field is
                // non-null, so those three !! see a value.
                Mode.MOVIE -> movie!!.releaseDate
                // Keeps only the date part of firstAired; a null firstAired stays null and hides
                // the aired option.
                Mode.EPISODE -> episode!!.firstAired?.toLocalDate()
                Mode.SEASON -> season!!.firstAiredDate
                Mode.SHOW -> show!!.firstAired
            }

    /**
     * The 24-hour display follows the device setting; the listener is set before hour and minute
     * so those assignments also refresh the label when they change the value.
     */
    private fun setupTimePicker(
        dateViewTime: TextView,
        time: LocalTime,
    ) {
        watchedTimePicker.setIs24HourView(
            DateFormat.is24HourFormat(watchedTimePicker.context),
        )
        watchedTimePicker.setOnTimeChangedListener { picker, hourOfDay, minute ->
            updateTimeText(dateViewTime, picker, hourOfDay, minute)
        }
        watchedTimePicker.currentHour = time.hour
        watchedTimePicker.currentMinute = time.minute
    }

    private fun updateTimeText(
        dateViewTime: TextView,
        picker: TimePicker,
        hourOfDay: Int,
        minute: Int,
    ) {
        // Rebuilds a LocalTime from the picker's 0 to 23 hour so the label is formatted per the
        // context's time format.
        val time = LocalTime.of(hourOfDay, minute)
        dateViewTime.text = DateFormats.timeFormatter(picker.context).format(time)
    }

    private fun bindTimeView(view: View): TextView {
        val dateViewTime = view.findViewById<TextView>(R.id.tv_watched_at_dialog_time)
        dateViewTime.setOnClickListener { toggleTimePicker(it) }
        return dateViewTime
    }

    /**
     * Mirror of toggleDatePicker: opening the time picker closes the date picker.
     */
    private fun toggleTimePicker(view: View) {
        if (watchedTimePicker.visibility == View.VISIBLE) {
            watchedTimePicker.visibility = View.GONE
        } else {
            watchedTimePicker.visibility = View.VISIBLE
            watchedDatePicker.visibility = View.GONE
        }
    }

    /**
     * Order matters: movie first, then season, then episode, else SHOW, so newForSeason gives
     * SEASON and newForEpisode gives EPISODE even though both also store a show.
     */
    private val mode: Mode
        get() =
            when {
                movie != null -> {
                    Mode.MOVIE
                }
                season != null -> {
                    Mode.SEASON
                }
                episode != null -> {
                    Mode.EPISODE
                }
                else -> {
                    Mode.SHOW
                }
            }
}
