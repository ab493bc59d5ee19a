package com.altatix.warnings

/**
 * A failure that stops a sweep, carrying the status to answer the caller with and the message to
 * show.
 */
class SweepException(val status: Int, override val message: String) : RuntimeException(message)
