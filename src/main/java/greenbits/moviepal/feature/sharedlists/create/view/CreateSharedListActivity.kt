/*
 * Wires the create form to a SelvaLorViewModel. The create button sends the trimmed name to
 * shareList; getCanCreate enables or disables the button; getLimitState fills the limit text;
 * getNoUserEvent opens login; getListResult closes the screen or toasts the error. The view model
 * is registered as a premium listener with the Application in onCreate and removed in onDestroy,
 * so it can follow the user's premium state while the screen exists.
 */
package greenbits.moviepal.feature.sharedlists.create.view

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.ServiceLocator
import app.torravik.SelvaLorViewModel
import app.torravik.SelvaLorViewModel.SharingLimit
import app.ui.ErrorMessages
import com.google.firebase.auth.FirebaseAuth
import greenbits.moviepal.R
import greenbits.moviepal.conf.Application
import greenbits.moviepal.feature.login.view.LoginActivity

/**
 * Makes a shared list of the name typed in for the signed-in user (from the add-to-shared-lists
 * dialog): one list without premium, ten with it; past that the screen says so.
 */
class CreateSharedListActivity : AppCompatActivity() {
    private lateinit var viewModel: SelvaLorViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_shared_list)
        viewModel = ViewModelProvider(this, SelvaLorViewModel.Factory(ServiceLocator.userRepository, FirebaseAuth.getInstance()))[SelvaLorViewModel::class.java]
        (application as Application).addPremiumListener(viewModel)

        val createButton = findViewById<Button>(R.id.create_shared_list)
        createButton.setOnClickListener {
            // Spaces around the name are trimmed before it reaches shareList.
            viewModel.shareList(findViewById<EditText>(R.id.shared_list_name).text.toString().trim())
        }
        viewModel.getCanCreate().observe(this) { createButton.isEnabled = it }
        viewModel.getLimitState().observe(this) { limit ->
            findViewById<TextView>(R.id.shared_list_limit).text = when (limit) {
                SharingLimit.REACHED_LIMIT_FOR_NON_PREMIUM -> getString(R.string.shared_lists_limit_non_premium)
                SharingLimit.REACHED_LIMIT_FOR_PREMIUM -> getString(R.string.shared_lists_limit_premium)
                else -> ""
            }
        }
        // With no signed-in user, the screen sends the user to log in instead of creating.
        viewModel.getNoUserEvent().observe(this) { startActivity(Intent(this, LoginActivity::class.java)) }
        viewModel.getListResult().observe(this) { result ->
            result.onSuccess { finish() }.onFailure {
                Toast.makeText(this, ErrorMessages.getErrorMessage(this, R.string.shared_list_create_error, it), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The listener is removed before super.onDestroy, matching its registration in onCreate.
     */
    override fun onDestroy() {
        (application as Application).removePremiumListener(viewModel)
        super.onDestroy()
    }
}
