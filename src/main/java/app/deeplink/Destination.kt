package app.deeplink

/** The screen a link leads to, with what it shows. */
interface Destination
