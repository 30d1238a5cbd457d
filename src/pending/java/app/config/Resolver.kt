package app.config

import java.io.Serializable

/**
 * Implementations map one int id to another; the companion forwards to an instance obtained once.
 */
abstract class Resolver {

  abstract fun resolve(id: Int): Int

  /** Default instance that delegates to the platform-provided resolver. */
  companion object DefaultResolver : Resolver(), Serializable {

    /**
     * Fetched once, when the companion is first initialised, and reused for every call.
     */
    private val default: Resolver = SuppressionRegistry.resolver()

    override fun resolve(id: Int): Int = default.resolve(id)
  }
}
