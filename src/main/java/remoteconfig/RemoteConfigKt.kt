/*
 * Reads the non-premium shared-list item cap from Remote Config on every access.
 */
package remoteconfig

import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val maxNonPremiumSharedListItems: Int
    get() {
        return FirebaseRemoteConfig.getInstance().getLong("max_non_premium_shared_list_items").toInt()
    }
