/*
 * Pairs a country code with an optional country string.
 */
package country

import app.lorlavo.support.AppUtils

data class Country(val code: String, val country: String?) {
    /**
     * Recomputed from code on every read; the country field plays no part.
     */
    val name: String
        get() = AppUtils.countryCodeToFlag(code)
}
