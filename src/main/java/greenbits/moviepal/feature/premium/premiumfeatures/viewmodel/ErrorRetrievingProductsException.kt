package greenbits.moviepal.feature.premium.premiumfeatures.viewmodel

/**
 * The premium product's price could not be had from Play Billing.
 */
class ErrorRetrievingProductsException : Exception()
