package cache.options;

/**
 * A {@link FileEncoder} that also supplies the {@link Encoder} to use for the given options.
 */
public interface EncoderProvider extends FileEncoder {

  /**
   * Returns the encoder that matches the given options.
   */
  Encoder getEncoder(Options options);
}
