// Stand-in for Firebase's Timestamp, a point in time a Firestore field may hold.
package com.google.firebase

import java.util.Date

/**
 * There is no range check here, unlike Firebase, whose constructor throws for nanoseconds outside
 * 0 to 999,999,999.
 */
class Timestamp(val seconds: Long, val nanoseconds: Int) {
    fun toDate(): Date = Date(seconds * 1000 + nanoseconds / 1_000_000)
}
