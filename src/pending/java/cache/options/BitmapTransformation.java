/*
 * A cache key that also turns a resource into one with a requested output width and height.
 */
package cache.options;

import android.content.Context;

import cache.engine.Resource;

public interface BitmapTransformation extends CacheKey {

  Resource transform(
      Context context, Resource toTransform, int outWidth, int outHeight);
}
