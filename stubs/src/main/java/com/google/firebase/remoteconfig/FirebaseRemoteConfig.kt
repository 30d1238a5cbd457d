// Stand-in for Firebase Remote Config: no server is reached, so fetchAndActivate activates nothing
// new and every value comes from the in-app defaults.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfigSettings private constructor(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        private var interval = 43_200L
        fun setMinimumFetchIntervalInSeconds(seconds: Long): Builder = apply { interval = seconds }
        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(interval)
    }
}

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, Any>()
    private var settings = FirebaseRemoteConfigSettings.Builder().build()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.putAll(defaults)
        return Tasks.forResult(null)
    }

    /** Answers false: no fetched values were activated. */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = defaults[key]?.toString() ?: ""

    fun getLong(key: String): Long = getString(key).toLongOrNull() ?: 0L

    /**
     * Only "true", in any letter case, counts here; the library also reads 1, t, yes, y and on as
     * true.
     */
    fun getBoolean(key: String): Boolean = getString(key).equals("true", ignoreCase = true)

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = shared
    }
}
