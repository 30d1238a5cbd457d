/*
 * Lists two color spaces: standard sRGB and the wider Display P3 gamut.
 */
package cache.options;

public enum ColorSpace {

  SRGB,
  DISPLAY_P3
}
