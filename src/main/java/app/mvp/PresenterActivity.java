/*
 * Keeps an activity's presenter across recreation in ServiceLocator's session store, under a UUID
 * saved in the bundle as "PRESENTER_ID". onCreate restores or generates the ID and then fetches or
 * creates the presenter. onResume attaches the activity and onStop stops the presenter. onDestroy
 * destroys the presenter and removes it from the store only when the activity is finishing.
 */
package app.mvp;

import app.di.ServiceLocator;
import app.presenter.Presenter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.UUID;

public abstract class PresenterActivity<P extends Presenter> extends AppCompatActivity {
    protected P presenter;
    private String presenterId;

    private String getPresenterId() {
        return this.presenterId;
    }

    // Reuses a presenter kept across configuration changes, or creates and stores a new one.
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

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (bundle != null) {
            this.presenterId = bundle.getString("PRESENTER_ID");
        } else {
            // A new ID is created only when there is no saved state, so a recreated activity reads
            // back the ID of its predecessor.
            this.presenterId = UUID.randomUUID().toString();
        }
        initPresenter();
    }

    @Override
    protected void onDestroy() {
        // A destroy without finishing, as on a configuration change, leaves the presenter stored
        // so that the recreated activity picks it up through its saved ID.
        if (isFinishing()) {
            this.presenter.destroy();
            ServiceLocator.INSTANCE.getSessionStore().remove(getPresenterId());
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initPresenter();
        // initPresenter runs before attach so that presenter is set here even if the field was
        // still null.
        this.presenter.attach(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("PRESENTER_ID", this.presenterId);
    }

    @Override
    protected void onStop() {
        this.presenter.stop();
        super.onStop();
    }
}
