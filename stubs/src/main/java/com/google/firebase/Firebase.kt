// Stand-in for Firebase's Kotlin entry point, which the services' extensions hang from.
package com.google.firebase

object Firebase
