package app.ui.lists

/** A request that fills a list's slots; TripleSlotRequest is the one the code has. */
interface SlotRequest
