/*
 * Fetches poster image data for titles and publishes it through LiveData as a map keyed by item
 * reference. loadImages starts one coroutine per new title, and each one stores its result in
 * images and then republishes the whole map, so observers see updates as each fetch finishes.
 */
package app.viewmodel4

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import app.model.TitleDetails
import images.ImageRepository
import kotlinx.coroutines.launch
import movies.id.ItemRef

class ImageCacheViewModel(private val imageCache: ImageRepository) : ViewModel() {

    private val images = hashMapOf<ItemRef, List<Any>>()
    private val liveImages = MutableLiveData<Map<ItemRef, List<Any>>>()
    private val pendingMediaIds = hashSetOf<ItemRef>()

    val getLiveImages: LiveData<Map<ItemRef, List<Any>>>
        get() = liveImages

    fun loadImages(movies: Collection<TitleDetails>) {
        movies.toSet().forEach { mediaItem ->
            if (!pendingMediaIds.add(ItemRef(mediaItem.traktId.id))) {
                return@forEach
            }
            viewModelScope.launch {
                images[ItemRef(mediaItem.traktId.id)] = imageCache.fetchImages(mediaItem).posterUrlBuilders
                liveImages.value = images
            }
        }
    }

    class ImageCacheViewModelFactory(private val imageCache: ImageRepository) :
        ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ImageCacheViewModel(imageCache) as T
        }
    }
}
