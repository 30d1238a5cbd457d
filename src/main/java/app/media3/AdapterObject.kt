/*
 * Row types for a media list. One is a placeholder shown while loading. The other is a medium with
 * an optional translation, poster URL builder and subtitle.
 */
package app.media3

import app.image.AltUrlBuilder
import app.model.Medium
import app.model.Translation

sealed class AdapterObject {

    class LoadingInProgress<T> : AdapterObject()
    data class MediaWithPoster(
        val media: Medium,
        val translation: Translation? = null,
        val posterUrlBuilder: AltUrlBuilder? = null,
        val subtitle: String? = null
    ) : AdapterObject()

    companion object {
        /**
         * Created once with Any. Type parameters are erased at runtime, so the cast below returns
         * this same object for every T.
         */
        private val loadingInProgress = LoadingInProgress<Any>()

        // one shared instance, handed out under the caller's type
        @Suppress("UNCHECKED_CAST")
        fun <T> loadingInProgress(): LoadingInProgress<T> {
            return loadingInProgress as LoadingInProgress<T>
        }
    }
}
