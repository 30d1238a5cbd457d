/*
 * Each event's accept calls its own visitor method, so a visitor handles both events without type
 * checks, and the sealed interface keeps the set of events closed.
 */
package integrate.trakt

sealed interface TraktEvent {
    fun accept(visitor: TraktEventVisitor)

    class ShowButtonEvent : TraktEvent {
        override fun accept(visitor: TraktEventVisitor) {
            visitor.visitShowButton(this)
        }
    }

    class StartOAuthEvent : TraktEvent {
        override fun accept(visitor: TraktEventVisitor) {
            visitor.visitStartOAuth(this)
        }
    }

    interface TraktEventVisitor {
         fun visitShowButton(event: ShowButtonEvent)

        fun visitStartOAuth(event: StartOAuthEvent)
    }
}
