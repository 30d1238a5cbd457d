package app.selvalor

/**
 * A report of the result of updating the checked lists.
 * @param numSuccessful the number of successful changes to lists
 * @param numFailed the number of unsuccessful changes to lists
 * @param listsThatReachedLimit the names of the lists that reached their limit for adding items
 */
data class ApplyChangesResult(
    val numSuccessful: Int,
    val numFailed: Int,
    val listsThatReachedLimit: List<String>,
)
