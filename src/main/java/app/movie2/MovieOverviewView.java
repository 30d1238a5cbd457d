/*
 * Callbacks for the overview screen: IMDb details, errors and banner-ad visibility.
 */
package app.movie2;

import app.model.ImdbMedia;

public interface MovieOverviewView {
    void showDetails(ImdbMedia details);

    void showError(Throwable error);

    void loadAd();

    void hideAd();
}
