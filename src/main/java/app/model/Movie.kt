package app.model

/** A movie, as Trakt's movie calls give it. */
typealias Movie = TitleDetails
