// Stand-in for Firebase core (com.google.firebase): initialising only keeps the application context.
package com.google.firebase

import android.content.Context
import java.util.Date

class FirebaseApp private constructor(val applicationContext: Context) {
    companion object {
        private var app: FirebaseApp? = null

        @JvmStatic
        fun initializeApp(context: Context): FirebaseApp =
            FirebaseApp(context.applicationContext).also { app = it }

        @JvmStatic
        fun getInstance(): FirebaseApp = checkNotNull(app) { "FirebaseApp is not initialized" }
    }
}

/** Firestore's point in time: seconds and nanoseconds since the epoch. */
class Timestamp(val seconds: Long, val nanoseconds: Int) : Comparable<Timestamp> {
    /**
     * Neither constructor checks its values; Firebase's Timestamp rejects nanoseconds outside 0 to
     * 999,999,999.
     */
    constructor(date: Date) : this(Math.floorDiv(date.time, 1000L), (Math.floorMod(date.time, 1000L) * 1_000_000).toInt())

    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)

    override fun compareTo(other: Timestamp): Int =
        compareValuesBy(this, other, { it.seconds }, { it.nanoseconds })

    override fun equals(other: Any?): Boolean = other is Timestamp && compareTo(other) == 0
    override fun hashCode(): Int = seconds.hashCode() * 31 + nanoseconds
    override fun toString(): String = "Timestamp(seconds=$seconds, nanoseconds=$nanoseconds)"

    companion object {
        @JvmStatic
        fun now(): Timestamp = Timestamp(Date())
    }
}
