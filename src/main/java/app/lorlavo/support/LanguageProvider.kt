/*
 * Reads the default locale on every call, so a locale change shows at once.
 */
package app.lorlavo.support

import java.util.Locale

/** The device's language, as an ISO 639 code such as "en". */
object LanguageProvider {
    @JvmStatic
    fun getLanguageCode(): String = Locale.getDefault().language
}
