/*
 * A user's premium purchase as the backend stores it. Both nested enums map stored values to
 * entries and fall back to a fixed entry for unknown input instead of throwing.
 */
package purchases

import java.time.ZonedDateTime

/**
 * The premium purchase as the app's backend holds it for a user.
 */
data class PurchaseRecord(
    val isActive: Boolean,
    val isConsumed: Boolean,
    val purchasedFrom: PurchaseSource,
    val sku: String,
    val purchaseTime: ZonedDateTime,
    val orderId: String,
    val purchaseToken: String,
    val purchaseState: PurchaseState,
) {
    /** Whether the user holds premium through this purchase. */
    fun isOwned(): Boolean = isActive && purchaseState == PurchaseState.PURCHASED

    /** Where the purchase was made; the app writes "play-store". */
    enum class PurchaseSource(val value: String) {
        PLAY_STORE("play-store"),
        UNKNOWN("");

        companion object {
            /**
             * A value that matches no entry gives UNKNOWN.
             */
            fun fromString(value: String): PurchaseSource = entries.firstOrNull { it.value == value } ?: UNKNOWN
        }
    }

    /** Play's purchase state codes: 0 purchased, 1 canceled, 2 pending. */
    enum class PurchaseState(val code: Int) {
        PURCHASED(0),
        CANCELED(1),
        PENDING(2);

        companion object {
            /**
             * An unknown code gives CANCELED, e.g. fromCode(5), so isOwned is false for it.
             */
            fun fromCode(code: Int): PurchaseState = entries.firstOrNull { it.code == code } ?: CANCELED
        }
    }
}
