package cache.options;

import cache.util.Preconditions;

import java.security.MessageDigest;

/**
 * A named option with a default value and a callback that adds it to a cache key digest.
 *
 * <p>Commonly created using {@link #memory(String, Object)} or {@link
 * #disk(String, Object, CacheKeyUpdater)}.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public final class Option {
  // Shared no-op updater, so memory options never change a disk cache key.
  private static final CacheKeyUpdater EMPTY_UPDATER =
      new CacheKeyUpdater() {
        @Override
        public void update(
            byte[] keyBytes, Object value, MessageDigest messageDigest) {
          // Do nothing.
        }
      };

  // Created lazily in getKeyBytes.
  private volatile byte[] keyBytes;
  private final String key;
  private final Object value;
  private final CacheKeyUpdater updater;

  private Option(
      String key,
      Object value,
      CacheKeyUpdater updater) {
    this.key = Preconditions.checkNotEmpty(key);
    this.value = value;
    this.updater = Preconditions.checkNotNull(updater);
  }

  /**
   * Returns an {@link Option} given a name, a default value and the updater that puts the
   * option's value into the cache key.
   *
   * @param key The name of the option.
   * @param defaultValue The default value if not specified.
   * @param cacheKeyUpdater Adds the option's value to the cache key digest.
   */
  public static Option disk(
      String key,
      Object defaultValue,
      CacheKeyUpdater cacheKeyUpdater) {
    return new Option(key, defaultValue, cacheKeyUpdater);
  }

  // No default: Options.get returns null until a value is set.
  public static Option memory(String key) {
    return new Option(key, null, cacheItAndDoNotUpdateDiskCache());
  }

  public static Option memory(
      String key,
      Object defaultValue) {
    return new Option(
        key, defaultValue, cacheItAndDoNotUpdateDiskCache());
  }

  private static CacheKeyUpdater cacheItAndDoNotUpdateDiskCache() {
    return EMPTY_UPDATER;
  }

  // Concurrent first calls may each encode the key; every result holds the same bytes.
  private byte[] getKeyBytes() {
    if (keyBytes == null) {
      keyBytes = key.getBytes(CacheKey.CHARSET);
    }
    return keyBytes;
  }

  @Override
  public String toString() {
    return "Option{" + "key='" + key + '\'' + '}';
  }

  // Identity is the key alone. Two options with the same key but different defaults or updaters
  // are equal and share one slot in Options.
  @Override
  public boolean equals(Object o) {
    if (o instanceof Option) {
      Option other = (Option) o;
      return key.equals(other.key);
    }
    return false;
  }

  public Object getValue() {
    return value;
  }

  // value is the caller's value, not this option's default.
  public void updateDiskCacheKey(
      Object value, MessageDigest messageDigest) {
    updater.update(getKeyBytes(), value, messageDigest);
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  /**
   * A callback interface for {@link Option} objects to create disk cache key
   * entries.
   */
  public interface CacheKeyUpdater {
    /**
     * Add keys to the given disk cache key digest.
     *
     * @param keyBytes The option key bytes.
     * @param value The value of the option.
     * @param messageDigest The digest to update with disk cache entry keys.
     */
    void update(
        byte[] keyBytes,
        Object value,
        MessageDigest messageDigest);
  }
}
