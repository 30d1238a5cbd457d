/*
 * Dialog that lists countries, marks the one currently selected and lets the user pick another.
 * Once the view exists it observes the selected country, then builds an adapter keyed to that code
 * and starts observing the country list. A tap saves the chosen code and closes the dialog. The
 * list observer hides the progress bar on each delivery and shows an empty list when the result is
 * null or failed.
 */
package app.countries

import greenbits.moviepal.R

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.di.ServiceLocator
import app.tmdb.model.TmdbClient
import app.ui.countries.CountryViewModel
import country.Country

class CountriesFragment : DialogFragment() {

    private lateinit var viewModel: CountryViewModel
    private lateinit var countriesRecyclerView: RecyclerView

    private lateinit var adapter: CountryAdapter
    private lateinit var loadingIndicator: ProgressBar

    companion object {

        /**
         * Items match by country code and contents by full equality, so a changed name for the
         * same code rebinds the row rather than replacing it.
         */
        private val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Country>() {

            override fun areContentsTheSame(oldItem: Country, newItem: Country): Boolean =
                oldItem == newItem

            override fun areItemsTheSame(oldItem: Country, newItem: Country): Boolean =
                oldItem.code == newItem.code
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set in onCreate, before the dialog is built, so the Countries style applies to it.
        setStyle(STYLE_NORMAL, R.style.Countries)
        // Scoped to this fragment, so the view model outlives configuration changes and is cleared
        // with the fragment.
        viewModel = ViewModelProvider(
            this,
            CountryViewModel.Factory(
                TmdbClient.instance.repository,
                ServiceLocator.instance.preferencesRepository
            )
        )[CountryViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.countries_fragment, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        requireDialog().setTitle(R.string.menu_item_country)
        loadingIndicator = view.findViewById(R.id.countries_progress)
        // The recycler is wired only after a selected-country value arrives, because the adapter
        // needs that code to mark its row.
        observeSelectedCountry()
    }

    private fun observeSelectedCountry() {
        viewModel.selectedCountryLiveData.observe(viewLifecycleOwner) {
            // Each emission builds a fresh adapter marking the new code and rewires the recycler
            // with it.
            adapter = CountryAdapter(it!!) { country ->
                viewModel.saveCountry(country.code)
                dismiss()
            }
            setupRecycler(requireView())
        }
    }

    private fun setupRecycler(view: View) {
        countriesRecyclerView = view.findViewById(R.id.countries_list)
        countriesRecyclerView.adapter = adapter
        viewModel.countries.observe(viewLifecycleOwner) { result ->
            loadingIndicator.visibility = View.GONE
            // A null result and a failure both fall back to an empty list, so a network error
            // leaves the dialog empty with the spinner hidden.
            val countries = result?.getOrNull() ?: emptyList()
            adapter.submitList(countries)
        }
    }

    private class CountryAdapter(
        private val selectedCountryCode: String,
        private val onClickListener: (Country) -> Unit
    ) : ListAdapter<Country, CountryAdapter.CountryViewHolder>(DIFF_CALLBACK) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.countries_list_item, parent, false)

            return CountryViewHolder(view)
        }

        override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
            val category = getItem(position)
            holder.nameView.text = category.name
            // Shows the country field when present, otherwise the code.
            holder.codeView.text = category.country ?: category.code
            // The check icon goes in the end slot only when the row's code equals the selected
            // code; other rows pass 0, which clears an icon left from a recycled row.
            holder.codeView.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                if (category.code == selectedCountryCode) R.drawable.check_24px else 0,
                0
            )
        }

        inner class CountryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val nameView: TextView = itemView.findViewById(R.id.country_name)
            val codeView: TextView = itemView.findViewById(R.id.country_code)

            init {
                itemView.setOnClickListener {
                    // Position is read at click time so it follows moves; NO_POSITION appears
                    // while the item is being removed or the list is updating, and the click is
                    // then ignored.
                    val position = bindingAdapterPosition

                    if (position == RecyclerView.NO_POSITION) return@setOnClickListener

                    val country = getItem(position)
                    onClickListener.invoke(country!!)
                }
            }
        }
    }
}
