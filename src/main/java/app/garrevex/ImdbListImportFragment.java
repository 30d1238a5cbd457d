/*
 * Runs a dialog that imports a list from a picked text file through a TraktImdbSync view model,
 * which is built from the serializable factory given to newInstance. The view model drives the
 * screen through three LiveData streams: import events switch between the initial and in-progress
 * layouts and end with a toast, confirm events open a dialog that leads to the Trakt OAuth
 * activity, and pick-file events open the system document picker. A picked URI goes back to the
 * view model's importFile, and a successful OAuth result calls startImport again. Premium status,
 * received only between onResume and onPause, decides whether the initial layout shows the import
 * button or the upgrade prompt.
 */
package app.garrevex;

import premium.view.PremiumFragment;

import app.sync.BaseSyncTask;
import app.sync.TraktImdbSync;
import app.sync.SyncEvent;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import kotlin.Unit;

import com.google.firebase.analytics.FirebaseAnalytics;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import greenbits.moviepal.R;
import greenbits.moviepal.conf.Application;
import greenbits.moviepal.feature.integration.trakt.oauth.view.IntegrateTraktOAuthActivity;

import java.io.Serializable;

import app.di.PremiumStatusListener;
import app.ui.ErrorMessages;
import premium.PremiumStatus;
import kotlin.jvm.functions.Function1;

public class ImdbListImportFragment extends DialogFragment implements PremiumStatusListener {

    /**
     * Saved under "view_state" in onSaveInstanceState and read back in onCreateView, not onCreate.
     */
    private ImportState state;
    private FirebaseAnalytics analytics;
    /**
     * Root view returned from onCreateView; each show method clears it and inflates a new layout
     * into it.
     */
    private LinearLayout container;
    /**
     * Stays null until the first premium callback, so a fresh dialog shows the upgrade prompt
     * until PREMIUM arrives.
     */
    private PremiumStatus subscriptionTier;

    private Button importButton;
    private ViewGroup premiumPrompt;
    private Button upgradeButton;

    private Function1<? super android.content.Context, ?> viewModelFactory;
    private BaseSyncTask viewModel;

    /**
     * Registered as a field initializer so registration happens before the fragment is created, as
     * the activity result API requires; a cancelled pick delivers a null URI.
     */
    private final ActivityResultLauncher<String[]> filePickerLauncher =
        registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> onFileSelected((Uri) uri));

    /**
     * A null or non-serializable factory fails here at once, because onSaveInstanceState must put
     * the factory into the Bundle.
     */
    public static ImdbListImportFragment newInstance(final Function1<? super android.content.Context, ?> viewModelFactory) {
        if (!(viewModelFactory instanceof Serializable)) {
            throw new IllegalArgumentException("viewModel factory must be serializable");
        }

        final ImdbListImportFragment fragment = new ImdbListImportFragment();
        fragment.viewModelFactory = viewModelFactory;
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The factory has to be restored before initViewModel, which invokes it; on first creation
        // the field set by newInstance is used instead.
        if (savedInstanceState != null) {
            this.viewModelFactory = (Function1<? super android.content.Context, ?>) savedInstanceState.getSerializable("view_model_factory");
        }

        initViewModel();
        this.analytics = FirebaseAnalytics.getInstance(requireContext());
    }

    @Override
    public void onSaveInstanceState(final  Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("view_state", this.state);
        outState.putSerializable("view_model_factory", (Serializable) this.viewModelFactory);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested on the dialog before any content view is set, which requestWindowFeature
        // needs.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        this.container = new LinearLayout(requireContext());

        if (savedInstanceState != null) {
            this.state = (ImportState) savedInstanceState.getSerializable("view_state");
        } else {
            this.state = ImportState.INITIAL;
        }

        // A dialog restored mid-import goes straight to the progress layout, so the button fields
        // stay unset.
        if (this.state == ImportState.INITIAL) {
            showInitialLayout(inflater);
        } else if (this.state == ImportState.IMPORT_IN_PROGRESS) {
            showImportInProgress();
        }

        // Observers use the view lifecycle owner, so each recreated view subscribes again and a
        // destroyed one stops receiving events.
        observeImportState();
        observeShowDialog();
        observePickFile();

        return this.container;
    }

    @Override
    public void onResume() {
        // onPremiumStatusChanged touches the views, so the listener is only registered while the
        // fragment is resumed.
        super.onResume();
        ((Application) requireActivity().getApplication()).addPremiumListener(this);
    }

    @Override
    public void onPause() {
        ((Application) requireActivity().getApplication()).removePremiumListener(this);
        super.onPause();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 matches the one passed in onIntegrateTraktClicked; after a successful
        // Trakt sign-in the import is retried, and a cancelled sign-in does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            viewModel.startImport();
        }
    }

    private void observeImportState() {
        viewModel.importEvents().observe(getViewLifecycleOwner(),
                event -> handleImportEvent((SyncEvent) event));
    }

    private void observeShowDialog() {
        viewModel.confirmDialogEvents().observe(getViewLifecycleOwner(),
                view2 ->  onConfirmRequested((Unit) view2));
    }

    private void observePickFile() {
        viewModel.pickFileEvents().observe(getViewLifecycleOwner(),
                view2 -> launchFilePicker((Unit) view2));
    }

    private void showImportSuccess(int size) {
        // Returns quietly when the fragment is no longer attached, since resources and the toast
        // both need a context.
        if (getContext() == null) {
            return;
        }

        // The count picks the plural form and is also formatted into the message.
        final String message = getResources().getQuantityString(2131689476, size, size);

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        this.analytics.logEvent("imdb_list_import", null);
        dismiss();
    }

    /**
     * Resets to INITIAL and redraws the initial layout so the user can try again without reopening
     * the dialog.
     */
    private void showImportFailed() {
        Toast.makeText(requireContext(),
            2131820792, Toast.LENGTH_LONG).show();
        this.state = ImportState.INITIAL;
        showInitialLayout(LayoutInflater.from(requireContext()));
    }

    private void onUpgradeClicked(final View view) {
        PremiumFragment.newInstance().show(getParentFragmentManager(), null);
        this.analytics.logEvent("purchase_premium_selected", null);
    }

    private void onImportClicked(final View view) {
        viewModel.startImport();
    }

    /**
     * Views are cleared first so layouts never stack; the button fields and listeners are
     * refreshed because the previous references belong to removed views.
     */
    private void showInitialLayout(final LayoutInflater inflater) {
        container.removeAllViews();

        final View content;
        content = inflater.inflate(2131492999, container, false);
        container.addView(content);

        this.importButton = content.findViewById(R.id.import_button);
        this.premiumPrompt = content.findViewById(R.id.premium_prompt);
        this.upgradeButton = content.findViewById(R.id.upgrade_button);

        bindUpgradeButton();
        bindImportButton();

        if (this.subscriptionTier == PremiumStatus.PREMIUM) {
            this.importButton.setVisibility(View.VISIBLE);
            this.premiumPrompt.setVisibility(View.GONE);
        } else {
            this.importButton.setVisibility(View.GONE);
            this.premiumPrompt.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This layout has no buttons, so the fields still point at the removed initial views until
     * showInitialLayout runs again.
     */
    private void showImportInProgress() {
        container.removeAllViews();

        final View content;
        content = LayoutInflater
                .from(requireContext())
                .inflate(2131493000, container, false);
        container.addView(content);
    }

    private void bindUpgradeButton() {
        this.upgradeButton.setOnClickListener((v) -> onUpgradeClicked(v));
    }

    private void onIntegrateTraktClicked(final DialogInterface dialog, final int which) {
        startActivityForResult(new Intent(getContext(), IntegrateTraktOAuthActivity.class), 1);
    }

    private void onCancelClicked(final DialogInterface dialog, final int which) {
        this.dismiss();
    }

    private void bindImportButton() {
        importButton.setOnClickListener((v) -> onImportClicked(v));
    }

    @Override
    public void onPremiumStatusChanged(PremiumStatus subscription) {
        this.subscriptionTier = subscription;

        // Only the initial layout owns the buttons, so the check keeps a restored in-progress
        // dialog from touching fields that were never set.
        if (this.state == ImportState.INITIAL) {
            if (this.subscriptionTier == PremiumStatus.PREMIUM) {
                this.importButton.setVisibility(View.VISIBLE);
                this.premiumPrompt.setVisibility(View.GONE);
            } else {
                this.importButton.setVisibility(View.GONE);
                this.premiumPrompt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The positive button starts the Trakt OAuth activity for a result; the negative button closes
     * the whole import dialog, not just this alert.
     */
    private void buildConfirmDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(2131820920)
                .setPositiveButton(2131821097, (dialog, which) -> onIntegrateTraktClicked(dialog, which))
                .setNegativeButton(2131820649, (dialog, which) -> onCancelClicked(dialog, which))
                .show();
    }

    private void initViewModel() {
        final ViewModelProvider.Factory factory = (ViewModelProvider.Factory)
                viewModelFactory.invoke(requireContext());

        // Scoped to this fragment, so the same TraktImdbSync survives configuration changes and
        // the factory is only used when none exists yet.
        this.viewModel = new ViewModelProvider(this, factory).get(TraktImdbSync.class);
    }

    private void onFileSelected(final Uri uri) {
        // A null URI means the user backed out of the picker, so nothing is imported.
        if (uri != null) {
            this.viewModel.importFile(uri);
        }
    }

    /**
     * Error reports its throwable and Failed shows a generic toast; both return to the initial
     * layout, and events of any other type are ignored.
     */
    private void handleImportEvent(final SyncEvent event) {

        if (event instanceof SyncEvent.Imported) {
            showImportSuccess(((SyncEvent.Imported) event).getCount());
        } else if (event instanceof SyncEvent.Failed) {
            showImportFailed();
        } else if (event instanceof SyncEvent.InProgress) {
            this.state = ImportState.IMPORT_IN_PROGRESS;
            showImportInProgress();
        } else if (event instanceof SyncEvent.Error) {
            ErrorMessages.createErrorToast(requireContext(), 2131820878,
                    ((SyncEvent.Error) event).getThrowable());
            this.state = ImportState.INITIAL;
            showInitialLayout(getLayoutInflater());
        }

    }

    private void onConfirmRequested(final Unit unit) {
        buildConfirmDialog();
    }

    private void launchFilePicker(final Unit unit) {
        try {
            final String[] mimeTypes;
            // Limits the picker to text documents.
            mimeTypes = new String[] { "text/*" };
            this.filePickerLauncher.launch(mimeTypes);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), 2131821125, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stored in the Bundle as a Serializable, which every enum already is.
     */
    private enum ImportState {
        INITIAL,
        IMPORT_IN_PROGRESS,
        SHOW_NOT_FOUND_ITEMS

    }
}
