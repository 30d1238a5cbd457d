// Stand-in for androidx.appcompat's AppCompatDelegate: the app-wide night mode is kept here and
// applied to each activity's configuration as it is created.
package androidx.appcompat.app

object AppCompatDelegate {
    const val MODE_NIGHT_FOLLOW_SYSTEM = -1
    const val MODE_NIGHT_UNSPECIFIED = -100
    const val MODE_NIGHT_NO = 1
    const val MODE_NIGHT_YES = 2
    const val MODE_NIGHT_AUTO_BATTERY = 3

    private var nightMode = MODE_NIGHT_UNSPECIFIED

    @JvmStatic
    fun setDefaultNightMode(mode: Int) {
        // The mode is only stored, so activities already running are not recreated as AppCompat
        // does, and only activities attached later take it.
        nightMode = mode
    }

    @JvmStatic
    fun getDefaultNightMode(): Int = nightMode
}
