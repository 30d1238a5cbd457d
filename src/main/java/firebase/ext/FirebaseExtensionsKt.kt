/*
 * Adds an extension that returns the default FirebaseApp instance.
 */
package firebase.ext

import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp

fun Firebase.firebase(): FirebaseApp = FirebaseApp.getInstance()
