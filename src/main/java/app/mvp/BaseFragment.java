/*
 * Keeps a fragment's presenter alive across recreation by storing it in ServiceLocator's session
 * store under a random UUID that is saved in the bundle as "PRESENTER_ID" and read back in
 * onCreate. initPresenter looks the presenter up by that ID and calls createPresenter only when
 * nothing is stored. onResume attaches the fragment, onStop stops the presenter, and onDestroy
 * releases it. A saved flag makes onFirstVisible run at most once, from whichever of
 * onActivityCreated or setUserVisibleHint first sees the fragment visible.
 */
package app.mvp;

import app.di.ServiceLocator;
import app.presenter.Presenter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

public abstract class BaseFragment<V, P extends Presenter> extends Fragment {
    /**
     * Saved under "called_first_time_visible" so that a recreated fragment does not repeat
     * onFirstVisible.
     */
    private boolean firstVisibleHandled;
    protected P presenter;
    private String presenterId;

    private String getPresenterId() {
        return this.presenterId;
    }

    /**
     * The null check makes repeat calls from onResume no-ops; a stored presenter is reused,
     * otherwise a new one is stored under the same ID so that a later recreation finds it.
     */
    private void initPresenter() {
        if (this.presenter == null) {
            ServiceLocator instance = ServiceLocator.INSTANCE;
            P presenter = instance.getSessionStore().get(getPresenterId());
            this.presenter = presenter;
            if (presenter == null) {
                this.presenter = createPresenter();
                instance.getSessionStore().put(getPresenterId(), this.presenter);
            }
        }
    }

    protected abstract P createPresenter();

    // Called once, the first time the fragment becomes visible to the user.
    protected void onFirstVisible() {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Covers a visible hint that was set to true before onCreate, which setUserVisibleHint
        // skipped because presenter was still null.
        if (!getUserVisibleHint() || this.firstVisibleHandled) {
            return;
        }
        this.firstVisibleHandled = true;
        onFirstVisible();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            // Restoring the ID lets initPresenter find the presenter that the previous instance
            // left in the store.
            this.presenterId = bundle.getString("PRESENTER_ID");
            this.firstVisibleHandled = bundle.getBoolean("called_first_time_visible");
        } else {
            // A fresh ID for each new fragment keeps two instances of the same class from sharing
            // a presenter.
            this.presenterId = UUID.randomUUID().toString();
        }
        initPresenter();
    }

    @Override
    public void onDestroy() {
        // The presenter is destroyed and unstored when the fragment is removed or the activity is
        // finishing; otherwise a recreated fragment reuses it.
        if (isRemoving() || getActivity() != null && getActivity().isFinishing()) {
            this.presenter.destroy();
            ServiceLocator.INSTANCE.getSessionStore().remove(getPresenterId());
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        initPresenter();
        this.presenter.attach(this);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("PRESENTER_ID", this.presenterId);
        bundle.putBoolean("called_first_time_visible", this.firstVisibleHandled);
    }

    @Override
    public void onStop() {
        this.presenter.stop();
        super.onStop();
    }

    @Override
    public void setUserVisibleHint(boolean z) {
        super.setUserVisibleHint(z);
        // The presenter check defers the callback until onCreate has run; onActivityCreated then
        // handles the deferred case.
        if (z && !this.firstVisibleHandled && this.presenter != null) {
            this.firstVisibleHandled = true;
            onFirstVisible();
        }
    }
}
