/*
 * Supplies the fallbacks: titles of Home items are hidden, and a non-premium shared list is capped
 * at 20 items.
 */
package app.di

/**
 * In-app values of the Remote Config keys the app reads; they hold until a fetch activates others.
 */
object RemoteConfigDefaults {
    fun defaults(): Map<String, Any> = mapOf(
        "show_home_screen_item_titles" to false,
        "max_non_premium_shared_list_items" to 20L,
    )
}
