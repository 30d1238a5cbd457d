/*
 * Both buttons share one submit path and differ only in the FirebaseAuth call they pass: signing
 * in, or creating an account with the same email and password. On success, the signed-in user goes
 * to UserSync and the activity returns RESULT_OK. On failure, an error text is shown and the
 * screen stays open.
 */
package greenbits.moviepal.feature.login.view

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.lorlavo.support.UserSync
import app.ui.ErrorMessages
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import greenbits.moviepal.R

/**
 * The sign-in screen (from Settings, the premium dialog, the lists screens and the chat): signs in
 * with an email and password, or makes an account with them, copies the account into users/{uid}
 * and returns RESULT_OK; a refused sign-in shows why and stays.
 */
class LoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val auth = FirebaseAuth.getInstance()
        // Both FirebaseAuth methods take (String, String) and return Task<AuthResult>, so either
        // fits submit's parameter.
        findViewById<Button>(R.id.sign_in).setOnClickListener { submit(auth::signInWithEmailAndPassword) }
        findViewById<Button>(R.id.create_account).setOnClickListener { submit(auth::createUserWithEmailAndPassword) }
    }

    /**
     * The caller chooses the auth operation; the listener runs when the task completes, whether it
     * succeeded or failed.
     */
    private fun submit(signIn: (String, String) -> Task<AuthResult>) {
        // The email is trimmed of stray spaces; the password is used exactly as typed.
        val email = findViewById<EditText>(R.id.login_email).text.toString().trim()
        val password = findViewById<EditText>(R.id.login_password).text.toString()
        signIn(email, password).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // The signed-in user is synced before the screen returns.
                UserSync.syncUser(FirebaseDatabase.getInstance(), task.result.user!!)
                setResult(RESULT_OK)
                finish()
            } else {
                // The message comes from ErrorMessages for this exception, and the fields keep
                // their input for another try.
                findViewById<TextView>(R.id.login_error).text = ErrorMessages.getErrorMessage(this, R.string.login_error, task.exception!!)
            }
        }
    }
}
