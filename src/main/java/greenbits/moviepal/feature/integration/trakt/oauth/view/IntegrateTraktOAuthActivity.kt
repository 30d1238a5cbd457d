/*
 * Runs Trakt's OAuth authorization-code flow in an in-app WebView. It loads the authorize page and
 * intercepts navigation to the app's redirect URI. The code from that redirect goes to
 * TraktViewModel.importByCode. The screen finishes when the view model reports saved or error.
 * Because the view model is activity-scoped, an exchange in progress survives rotation.
 */
package greenbits.moviepal.feature.integration.trakt.oauth.view

import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.trakt.viewmodel.TraktViewModel
import greenbits.moviepal.R

/**
 * Trakt's sign-in page in a web view. When Trakt sends the browser back with a code, the code is
 * exchanged for a token and the user's slug is saved; the activity then finishes with RESULT_OK.
 */
class IntegrateTraktOAuthActivity : AppCompatActivity() {

    private lateinit var viewModel: TraktViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        // The factory gets the remote repository from ServiceLocator; the view model does the
        // code-for-token exchange.
        viewModel = ViewModelProvider(this, TraktViewModel.Factory(ServiceLocator.remoteRepository))
            .get(TraktViewModel::class.java)
        // On saved, the screen returns RESULT_OK and closes.
        viewModel.saved.observe(this) {
            setResult(RESULT_OK)
            finish()
        }
        // On error, a toast is shown and the screen closes without setting a result, so the caller
        // gets RESULT_CANCELED.
        viewModel.error.observe(this) {
            Toast.makeText(this, R.string.trakt_sign_in_failed, Toast.LENGTH_LONG).show()
            finish()
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Any other URL, including Trakt's own sign-in pages, loads normally inside the
                // web view.
                if (!url.toString().startsWith(REDIRECT_URI)) return false
                // A redirect without a code parameter, as OAuth sends when access is denied,
                // closes the screen with no result.
                url.getQueryParameter("code")?.let { viewModel.importByCode(it) } ?: finish()
                // Returning true stops the web view from trying to load the custom-scheme redirect
                // itself.
                return true
            }
        }
        // restoreState returns null when it cannot restore; then, as on first creation, the
        // authorize page is loaded fresh.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            // The base can be overridden through the trakt.web.url system property. The path
            // oauth/authorize is appended unencoded, and the query parameters are encoded, so the
            // redirect URI is percent-escaped.
            webView.loadUrl(
                Uri.parse(System.getProperty("trakt.web.url", "https://trakt.tv/")).buildUpon()
                    .appendEncodedPath("oauth/authorize")
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("client_id", getString(R.string.trakt_client_id))
                    .appendQueryParameter("redirect_uri", REDIRECT_URI)
                    .build().toString()
            )
        }
    }

    companion object {
        /**
         * Navigation is matched against this value by prefix, and OAuth requires it to equal the
         * redirect URI registered for the client id.
         */
        const val REDIRECT_URI = "moviepal://trakt-oauth"
    }
}
