/*
 * Holds option values keyed by Option and acts as a cache key. get falls back to an option's
 * default when no value was set. updateDiskCacheKey passes every stored pair, in map order, to
 * that option's updater. Equality and hash come only from the stored map.
 */
package cache.options;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import cache.util.OptionValueMap;

import java.security.MessageDigest;

public final class Options implements CacheKey {
  private final ArrayMap<Option, Object> values = new OptionValueMap<>();

  private static void updateOptionKey(Option option, Object value, MessageDigest messageDigest) {
    option.updateDiskCacheKey(value, messageDigest);
  }

  public Options set(
      Option option, Object value) {
    values.put(option, value);
    return this;
  }

  public Object get(Option option) {
    // containsKey is checked first so an explicitly stored null wins over the option's default.
    return values.containsKey(option) ? values.get(option) : option.getValue();
  }

  public void putAll(Options other) {
    // Entries from other replace the values of options already present here.
    values.putAll((SimpleArrayMap<Option, Object>) other.values);
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof Options) {
      Options other = (Options) o;
      return values.equals(other.values);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return "Options{" + "values=" + values + '}';
  }

  @Override
  public void updateDiskCacheKey(MessageDigest messageDigest) {
    for (int i = 0; i < values.size(); i++) {
      updateOptionKey(values.keyAt(i), values.valueAt(i), messageDigest);
    }
  }
}
