package movies.id

/**
 * A user id as a key of a document's map field ("members.<id>"): Firebase user ids hold no dots,
 * so the id stands as it is.
 */
fun fieldKey(userId: String): String = userId
