/*
 * Hosts a two-page pager, movies then shows, with tabs whose titles carry counts. A toolbar menu
 * switches layout mode, sorts, imports and opens filters. State comes from ActionViewModel and the
 * layout store through LiveData observers registered in onViewCreated, and menu actions write back
 * into them. One badge on the filters action shows the count for the selected page. It is
 * refreshed when the menu is built, when the page changes and when either badge value changes.
 * onCreateOptionsMenu reads viewModeStore, viewPager and viewModel, so it needs onViewCreated to
 * have run first.
 */
package app.ui.watchlist;

import greenbits.moviepal.R;

import app.lorlavo.support.AnalyticsLogger;
import app.lorlavo.support.AppUtils;

import app.garrevex.ImdbListImportFragment;
import app.viewmodel.CacheViewModelFactoryProvider;

import app.sort.SortDialogFragment;

import app.ui.action.ActionFragment;

import app.di.ServiceLocator;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.badge.BadgeUtils;

import app.common.Signal;

import navigation.NavigationBarProvider;
import navigation.ToolbarProvider;

import pager.PagerFragmentAdapter;

import app.history.SortOrder;

import listings.LayoutMode;
import listings.ListingsAppearanceStore;

import watchlist.show.ui.ShowWatchlistFragment;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.Serializable;

public class WatchlistFragment extends Fragment implements NavigationBarProvider {
	private ActionViewModel viewModel;
	private ViewPager2 viewPager;
	private TabLayout tabLayout;
	private MenuItem listMenuItem;
	private MenuItem gridMenuItem;
	/**
	 * Exists only while the options menu does: it is null before the menu is built and after
	 * onDestroyOptionsMenu. The observers and the page callback check for null before using it.
	 */
	private BadgeDrawable badgeMenu;
	private ListingsAppearanceStore viewModeStore;

	@Nullable
	@Override
	public View getNavigationBar() {
		FragmentActivity activity = getActivity();

		if (activity == null) {
			return null;
		}

		// The cast throws ClassCastException if the host activity does not implement
		// NavigationBarProvider.
		return ((NavigationBarProvider) activity).getNavigationBar();
	}

	// region Lifecycle
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		// Clearing first removes items already in the menu, so inflating again does not duplicate
		// them.
		menu.clear();
		inflater.inflate(R.menu.fragment_watchlist, menu);

		listMenuItem = menu.findItem(R.id.action_list);
		// SRC_ATOP keeps the icon's shape and replaces its colour with white.
		listMenuItem.getIcon()
		            .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

		gridMenuItem = menu.findItem(R.id.action_grid);
		gridMenuItem.getIcon()
		            .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

		// update view mode menu items
		LayoutMode viewMode = viewModeStore.getAppearance()
		                                   .getValue();

		// Only the item for switching to the other layout is shown. A null value, meaning no
		// appearance is known yet, takes the else branch and hides the list item.
		if (viewMode == LayoutMode.GRID) {
			gridMenuItem.setVisible(false);
		} else {
			listMenuItem.setVisible(false);
		}

		// icon color
		MenuItem sortItem = menu.findItem(R.id.action_sort);
		sortItem.getIcon()
		        .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

		MenuItem importItem = menu.findItem(R.id.action_import);
		importItem.getIcon()
		          .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

		MenuItem filtersItem = menu.findItem(R.id.action_filters);
		filtersItem.getIcon()
		           .setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

		// initialize notification badge
		initBadge();

		// update badge from view model (can be null at first)
		if (viewPager.getCurrentItem() == 0) {
			// Page 0 is movies, so the badge starts from the movies count. Either count may still
			// be null, and a null count hides the badge.
			updateListBadge(badgeMenu, viewModel.moviesBadge()
			                                    .getValue());
		} else {
			updateGridBadge(badgeMenu, viewModel.showsBadge()
			                                    .getValue());
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		return inflater.inflate(R.layout.fragment_watchlist, container, false);
	}

	@Override
	public void onDestroyOptionsMenu() {
		// With the badge cleared, badge observers skip their updates until the next menu build
		// creates a new badge.
		badgeMenu = null;

		super.onDestroyOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_import) {
			showImportDialog();
			return true;
		}

		if (id == R.id.action_list) {
			viewModeStore.setAppearance(LayoutMode.LIST);
			return true;
		}

		if (id == R.id.action_grid) {
			viewModeStore.setAppearance(LayoutMode.GRID);
			return true;
		}

		if (id == R.id.action_sort) {
			// The dialog opens with the current order selected and reports the user's choice
			// through onSortOrderChanged.
			SortDialogFragment dialog = new SortDialogFragment(viewModel.sortOrder()
			                                                            .getValue());
			dialog.setListener(this::onSortOrderChanged);
			dialog.show(getChildFragmentManager(), null);

			return true;
		}

		if (id == R.id.action_filters) {
			// Filters do not return true here; the result comes from the superclass.
			onFiltersClicked();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		// A null order is saved as null, and onViewCreated writes it back unchanged.
		outState.putSerializable("sort_order", (Serializable) viewModel.sortOrder().getValue());
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ServiceLocator serviceLocator = ServiceLocator.INSTANCE;
		ActionViewModel.ViewModelFactory factory = new ActionViewModel.ViewModelFactory(serviceLocator.getProfileRepository(), serviceLocator.getSyncManager());
		// The ViewModel is scoped to this fragment. It survives configuration changes, and the
		// factory is used only when no instance exists yet.
		viewModel = new ViewModelProvider(this, factory).get(ActionViewModel.class);

		if (savedInstanceState != null) {
			SortOrder sortOrder = (SortOrder) savedInstanceState.getSerializable("sort_order");

			// After the fragment is recreated, this puts back the order saved in
			// onSaveInstanceState.
			viewModel.sortOrder().setValue(sortOrder);
		}

		setupViews(view);
		// Must be set before observeViewMode and before the menu is built, because both read it.
		viewModeStore = serviceLocator.getLocalDatabase();

		// Every observer is bound to the view lifecycle. They stop when the view is destroyed and
		// are registered again on the next onViewCreated.
		observeMoviesCount();
		observeShowsCount();
		observeImportState();
		observeViewMode();
		observeMoviesBadge();
		observeShowsBadge();
	}
	// endregion

	// region Helpers
	private void initBadge() {
		// Keeps one badge attached for each lifetime of the menu.
		if (badgeMenu != null) {
			return;
		}

		badgeMenu = BadgeDrawable.create(requireContext());
		// The host activity must implement ToolbarProvider.
		ToolbarProvider toolbarProvider = (ToolbarProvider) requireActivity();

		// Anchors the badge to the filters action in the host's toolbar.
		BadgeUtils.attachBadgeDrawable(badgeMenu, toolbarProvider.getToolbar(), R.id.action_filters);
	}

	private void setupViews(View view) {
		viewPager = view.findViewById(R.id.view_pager);
		WatchlistPagerAdapter adapter = new WatchlistPagerAdapter(this);
		viewPager.setAdapter(adapter);

		// update the filters badge when changing tabs
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				// A page change can arrive before the menu exists, when there is no badge yet.
				if (badgeMenu != null) {
					if (position == 0) {
						updateListBadge(badgeMenu, viewModel.moviesBadge().getValue());
					} else {
						updateGridBadge(badgeMenu, viewModel.showsBadge().getValue());
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		tabLayout = view.findViewById(R.id.tab_layout);
		// When attached, the mediator calls updateTabTitle once per tab to set the first titles.
		// Later changes to the counts go through the count observers.
		TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, viewPager, this::updateTabTitle);
		mediator.attach();
	}

	private void updateTabTitle(TabLayout.Tab tab, int position) {
		if (position == 0) {
			tab.setText(getMoviesTabTitle());
		} else {
			tab.setText(getShowsTabTitle());
		}
	}

	private String getMoviesTabTitle() {
		String title = getString(R.string.movies);
		Integer count = viewModel.moviesCount()
		                         .getValue();

		// The count is null until the view model publishes one. With title T and count 12, the
		// result is "T (12)".
		if (count == null) {
			return title;
		}

		return String.format("%s (%d)", title, count);
	}

	private String getShowsTabTitle() {
		String title = getString(R.string.shows);
		Integer count = viewModel.showsCount()
		                         .getValue();

		if (count == null) {
			return title;
		}

		return String.format("%s (%d)", title, count);
	}

	private void onFiltersClicked() {
		FirebaseAnalytics.getInstance(requireContext()).logEvent("opened_filters", null);

		if (viewPager.getCurrentItem() == 0) {
			// Setting a Signal on the current page's filters LiveData notifies whatever observes
			// it. The other page is not touched.
			viewModel.moviesFilters().setValue(Signal.INSTANCE);
		} else {
			viewModel.showsFilters().setValue(Signal.INSTANCE);
		}
	}
	// endregion

	// region Import
	private void observeImportState() {
		viewModel.importState()
		         .observe(getViewLifecycleOwner(), signal -> onImportChanged(signal));
	}

	private void onImportChanged(Signal signal) {
		// Every emission opens the import dialog; the signal's value is ignored.
		showImportDialog();
	}

	public void showImportDialog() {
		FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());
		AnalyticsLogger.logEvent(firebaseAnalytics, "list_import_selected", "watchlist");

		ImdbListImportFragment dialog = ImdbListImportFragment.newInstance(new CacheViewModelFactoryProvider());
		dialog.show(getChildFragmentManager(), "import_fragment");
	}
	// endregion

	// region View mode
	private void observeViewMode() {
		viewModeStore.getAppearance()
		             .observe(getViewLifecycleOwner(), ths -> onViewModeChanged(ths));
	}

	private void observeMoviesBadge() {
		viewModel.moviesBadge()
		         .observe(getViewLifecycleOwner(), ths -> onListBadgeChanged(ths));
	}

	private void observeShowsBadge() {
		viewModel.showsBadge()
		         .observe(getViewLifecycleOwner(), ths -> onGridBadgeChanged(ths));
	}

	private void observeMoviesCount() {
		viewModel.moviesCount()
		         .observe(getViewLifecycleOwner(), ths -> onMoviesTabTitleChanged(ths));
	}

	private void observeShowsCount() {
		viewModel.showsCount()
		         .observe(getViewLifecycleOwner(), ths -> onShowsTabTitleChanged(ths));
	}

	private void onViewModeChanged(LayoutMode appearance) {
		// gridMenuItem is null until the menu is built. In that case onCreateOptionsMenu applies
		// the current mode when it runs.
		if (gridMenuItem != null) {
			if (appearance == LayoutMode.GRID) {
				gridMenuItem.setVisible(false);
				// Exactly one of the two layout items stays visible.
				AppUtils.requireNonNull(listMenuItem).setVisible(true);
			} else {
				gridMenuItem.setVisible(true);
				AppUtils.requireNonNull(listMenuItem).setVisible(false);
			}
		}
	}

	private void onGridBadgeChanged(Integer badge) {
		if (badgeMenu == null) {
			return;
		}

		updateGridBadge(badgeMenu, badge);
	}

	private void onListBadgeChanged(Integer badge) {
		if (badgeMenu == null) {
			return;
		}

		updateListBadge(badgeMenu, badge);
	}

	private void updateGridBadge(BadgeDrawable badgeDrawable, Integer badgeNumber) {
		// Null or zero hides the badge. A value of 3 shows it with the number 3.
		if (badgeNumber == null || badgeNumber == 0) {
			badgeDrawable.setVisible(false);
		} else {
			badgeDrawable.setVisible(true);
			badgeDrawable.setNumber(badgeNumber);
		}
	}

	private void updateListBadge(BadgeDrawable badgeDrawable, Integer badgeNumber) {
		if (badgeNumber == null || badgeNumber == 0) {
			badgeDrawable.setVisible(false);
		} else {
			badgeDrawable.setVisible(true);
			badgeDrawable.setNumber(badgeNumber);
		}
	}

	private void onMoviesTabTitleChanged(Integer newCount) {
		// newCount is not used; getMoviesTabTitle reads the count from the LiveData again.
		tabLayout.getTabAt(0)
		         .setText(getMoviesTabTitle());
	}

	private void onShowsTabTitleChanged(Integer newCount) {
		tabLayout.getTabAt(1)
		         .setText(getShowsTabTitle());
	}
	// endregion

	// region Sort
	private void onSortOrderChanged(SortOrder option) {
		viewModel.sortOrder()
		         .setValue(option);
	}
	// endregion

	// region Inner classes
	private static class WatchlistPagerAdapter extends PagerFragmentAdapter {

		WatchlistPagerAdapter(Fragment fragment) {
			super(fragment);
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// Position 0 is paired with the movies tab title in updateTabTitle. Every other
			// position gets the shows page.
			if (position == 0) {
				return new ActionFragment();
			}

			return new ShowWatchlistFragment();
		}

		@Override
		public int getItemCount() {
			// Must match the two positions that createFragment and updateTabTitle handle.
			return 2;
		}
	}
	// endregion
}
