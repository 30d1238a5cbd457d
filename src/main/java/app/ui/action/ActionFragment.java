/*
 * Inflates a layout whose floating action button emits a Unit event into the actions flow of an
 * ActionViewModel shared with the parent fragment.
 */
package app.ui.action;

import greenbits.moviepal.R;

import app.di.ServiceLocator;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.ui.watchlist.ActionViewModel;

public class ActionFragment extends Fragment {

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.action_fragment, container, false);
        ServiceLocator locator = ServiceLocator.INSTANCE;
        // The view model is shared with the parent fragment.
        ActionViewModel viewModel = new ViewModelProvider(
            requireParentFragment(),
            new ActionViewModel.ViewModelFactory(locator.getProfileRepository(), locator.getSyncManager())
        ).get(ActionViewModel.class);
        // The boolean result of tryEmit is ignored, so a click that the flow cannot accept without
        // suspending is lost.
        view.findViewById(R.id.fab).setOnClickListener(v -> viewModel.getActions().tryEmit(kotlin.Unit.INSTANCE));
        return view;
    }
}
