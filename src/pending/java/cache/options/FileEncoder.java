package cache.options;

import java.io.File;

/**
 * Failure is reported through the return value; no checked exception is declared.
 */
@SuppressWarnings("unused")
public interface FileEncoder {
  /**
   * Writes the given data and returns true if the data was successfully written to a file.
   *
   * @param data The data to write.
   * @param file The output file to write the data to.
   * @param options The set of {@link Option}s to apply when encoding this data
   */
  boolean encode(Object data, File file, Options options);
}
