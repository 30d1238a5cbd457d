/*
 * Singleton purchase states: loading, failure or success, compared by identity.
 */
package movies

sealed class PurchaseResult {
    object Loading : PurchaseResult()
    object Failure : PurchaseResult()
    object Success : PurchaseResult()
}
