/*
 * Wraps the profile image paths that ProfilesParser decodes for a person.
 */
package app.tmdb.model

import app.image.profile.ImagePath

@JvmInline
value class TmdbPersonImages(val images: List<ImagePath>)
