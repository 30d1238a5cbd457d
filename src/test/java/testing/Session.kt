package testing

import app.di.ServiceLocator
import oauth.OAuthToken

/** Signs the app in to Trakt as sam, with the access token the Trakt stand-in's data file issues. */
fun signInAsSam() {
    ServiceLocator.remoteRepository.setAccessToken(OAuthToken("token-for-sam", "bearer", 7776000, "", "public", 0))
    ServiceLocator.remoteRepository.saveSlug("sam", null)
}
