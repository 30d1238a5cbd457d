package cache.options;

import cache.engine.Resource;

import java.io.IOException;

/**
 * Decodes a resource from source data.
 *
 * @param <T> The type of data that will be decoded.
 * @param <Z> The type of resource that will be decoded.
 */
public interface ResourceDecoder<T, Z> {

  /**
   * Returns true if this decoder is capable of decoding the given source.
   *
   * @param source The data that may be decoded.
   * @param options The options to apply.
   * @return {@code true} if the source can be decoded, {@code false} otherwise.
   * @throws IOException If reading from the source fails.
   */
  boolean handles(T source, Options options) throws IOException;

  /**
   * Returns a decoded Resource of the desired dimensions from the given source.
   *
   * @param source The raw data to decode into a resource.
   * @param width The width in pixels of the desired resource
   * @param height The height in pixels of the desired resource
   * @param options The options to apply.
   * @return A decoded resource.
   */
  Resource<Z> decode(
      T source, int width, int height, Options options) throws IOException;
}
