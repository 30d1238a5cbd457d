/*
 * Closed set of outcomes that a check-in request reports to its observers.
 */
package app.checkin

sealed class CheckInResult {

    class Error(val error: Exception) : CheckInResult()

    data object Success : CheckInResult()

    data object CheckInAlreadyInProgress : CheckInResult()

    data object NotIntegratedWithTrakt : CheckInResult()
}
