package app.common

/**
 * An event that carries nothing but that it happened.
 */
object Signal
