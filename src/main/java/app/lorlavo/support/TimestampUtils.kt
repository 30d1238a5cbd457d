/*
 * Converts a Firebase Timestamp to a ZonedDateTime fixed at the UTC offset.
 */
package app.lorlavo.support

import com.google.firebase.Timestamp
import java.time.ZoneOffset
import java.time.ZonedDateTime

fun Timestamp.toZonedDateTime(): ZonedDateTime =
    ZonedDateTime.ofInstant(this.toDate().toInstant(),
        ZoneOffset.UTC)
