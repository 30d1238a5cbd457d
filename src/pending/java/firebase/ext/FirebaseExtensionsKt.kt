package firebase.ext

import com.google.firebase.FirebaseApp

/**
 * Uses the default FirebaseApp instance, so it must already be initialized.
 */
fun AppContextHolder.firebase(): FirebaseApp = FirebaseApp.getInstance()
