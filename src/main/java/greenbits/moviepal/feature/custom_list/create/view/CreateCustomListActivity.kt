/*
 * One button drives the screen. A click reads the stored credentials and the two text fields, then
 * calls createList. The callback either closes the screen or re-enables the button with an error
 * toast.
 */
package greenbits.moviepal.feature.custom_list.create.view

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.di.ServiceLocator
import app.lorlavo.support.ListCallback
import app.ui.ErrorMessages
import greenbits.moviepal.R

/**
 * Makes a Trakt list of the signed-in user through TraktSyncRepository.createList, from the name
 * and description typed here; the screen closes with RESULT_OK once Trakt has it.
 */
class CreateCustomListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_custom_list)
        val create = findViewById<Button>(R.id.create_button)
        create.setOnClickListener {
            // Without a token or slug the click does nothing, and the button stays enabled.
            val token = ServiceLocator.remoteRepository.getAccessToken() ?: return@setOnClickListener
            val slug = ServiceLocator.remoteRepository.getSlug() ?: return@setOnClickListener
            // Disabled while the request runs, so a second tap cannot start a second list.
            create.isEnabled = false
            // The fields are read at click time, so later edits do not affect a request already
            // sent.
            ServiceLocator.syncRepository.createList(
                token, slug,
                findViewById<EditText>(R.id.list_name).text.toString(),
                findViewById<EditText>(R.id.list_description).text.toString(),
                "private", true, true,
                object : ListCallback<Int> {
                    override fun onSuccess(value: Int) {
                        setResult(RESULT_OK)
                        finish()
                    }

                    override fun onError(error: Exception) {
                        // Re-enabled so the user can retry after the error toast.
                        create.isEnabled = true
                        ErrorMessages.createErrorToast(this@CreateCustomListActivity, R.string.create_custom_list_error, error)
                    }
                }
            )
        }
    }
}
