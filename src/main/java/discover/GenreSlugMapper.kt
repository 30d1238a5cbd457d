/*
 * Maps each picked TraktUser to its slug field, with no other lookup.
 */
package discover

import app.model.TraktUser
import java.util.function.Function

/**
 * A picked Trakt user as the slug whose seen titles a search leaves out.
 */
class GenreSlugMapper : Function<TraktUser, String> {
    override fun apply(user: TraktUser): String = user.slug
}
