package app.model

sealed class Result{
    /**
     * Equal to every other Loading, but not to Error or Success, and hashes to 0 so all instances share
     * one bucket.
     */
    class Loading:Result(){
        // Loading matches any Loading
        override fun equals(other: Any?): Boolean {
            return other is Loading
        }
        override fun hashCode(): Int {
            return 0
        }
    }
    data class Error(val error:Throwable):Result()
    data class Success(val result:Any?):Result()
}

/** The same outcome as the generic Result the view models hold. */
fun Result.toTraktResult(): app.lorlavo.support.Result<Any?> = when (this) {
    is Result.Success -> app.lorlavo.support.Result.Success(result)
    is Result.Error -> app.lorlavo.support.Result.Error(error)
    is Result.Loading -> app.lorlavo.support.Result.Loading()
}
