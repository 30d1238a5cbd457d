/*
 * Gives a dialog fragment a presenter that outlives recreation, kept in ServiceLocator's session
 * store under a UUID saved as "PRESENTER_ID". onCreate restores or creates the ID. initPresenter
 * then reuses a stored presenter or builds one with createPresenter, which receives the saved
 * bundle. onResume attaches the dialog, onStop stops the presenter, and onDestroy cleans up only
 * when the host activity is finishing. isPresenterRestored tells subclasses when a bundle existed
 * but its presenter was no longer stored.
 */
package app.mvp;

import app.di.ServiceLocator;
import app.presenter.Presenter;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.UUID;

public abstract class PresenterDialogFragment<V, P extends Presenter> extends DialogFragment {
    /**
     * Written only by an initPresenter call that finds presenter null; it stays false for a new
     * dialog and for a reused presenter.
     */
    private boolean presenterRestored;
    protected P presenter;
    private String presenterId;

    private String getPresenterId() {
        return this.presenterId;
    }

    private void initPresenter(Bundle bundle) {
        if (this.presenter == null) {
            ServiceLocator instance = ServiceLocator.INSTANCE;
            P presenter = instance.getSessionStore().get(getPresenterId());
            this.presenter = presenter;
            // True when state was restored but the stored presenter is gone.
            this.presenterRestored = bundle != null && presenter == null;
            if (presenter == null) {
                this.presenter = createPresenter(bundle);
                instance.getSessionStore().put(getPresenterId(), this.presenter);
            }
        }
    }

    protected abstract P createPresenter(Bundle bundle);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            this.presenterId = bundle.getString("PRESENTER_ID");
        } else {
            this.presenterId = UUID.randomUUID().toString();
        }
        initPresenter(bundle);
    }

    @Override
    public void onDestroy() {
        // Cleanup runs only when the activity is non-null and finishing; otherwise the presenter stays
        // stored under its ID.
        if (getActivity() != null && getActivity().isFinishing()) {
            this.presenter.destroy();
            ServiceLocator.INSTANCE.getSessionStore().remove(getPresenterId());
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing null means a presenter created this late never counts as restored; normally
        // onCreate has already set the field and this call does nothing.
        initPresenter(null);
        this.presenter.attach(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("PRESENTER_ID", this.presenterId);
    }

    @Override
    public void onStop() {
        this.presenter.stop();
        super.onStop();
    }

    protected final boolean isPresenterRestored() {
        return this.presenterRestored;
    }
}
