/*
 * Supplies a serializable function from a Context to a ViewModel factory; invoking it delegates to
 * createFactory, which wraps the context in a private factory. That factory ignores the requested
 * class and builds a TraktImdbSync from the ServiceLocator's repositories and sync manager, an
 * ImdbListParser over the context's content resolver, and the Trakt service, then casts it to T.
 */
package app.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.auth.TraktClientHolder
import app.data.ImdbListParser
import app.di.ServiceLocator
import app.sync.TraktImdbSync
import java.io.Serializable

class CacheViewModelFactoryProvider : (Context) -> ViewModelProvider.NewInstanceFactory, Serializable {

    /**
     * Creates the factory that builds a [TraktImdbSync] for the given context.
     *
     * @param c context
     * @return viewModelFactory
     */
    fun createFactory(c: Context): ViewModelProvider.NewInstanceFactory {
        return ViewModelFactory(c)
    }

    override fun invoke(c: Context): ViewModelProvider.NewInstanceFactory {
        return createFactory(c)
    }

    /**
     * The context is held for the factory's lifetime and is read only when create runs.
     */
    private class ViewModelFactory(private val context: Context) : ViewModelProvider.NewInstanceFactory() {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Services are looked up from the locator on each create call, not when the factory is
            // built.
            val locator = ServiceLocator.instance
            return TraktImdbSync(
                locator.remoteRepository,
                ImdbListParser(context.contentResolver, ImdbListParser.DEFAULT_SOURCE),
                locator.showRepository,
                locator.notificationRepository,
                locator.syncManager,
                TraktClientHolder.instance.service
            ) as T
        }
    }
}
