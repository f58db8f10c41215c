package dev.brimedor.kaizen.core.protocol

/**
 * A failure carrying the machine-checkable [reason].
 */
class ProtocolException(val reason: Reason, message: String, cause: Throwable? = null) :
    Exception(message, cause)

/** Throw a [ProtocolException]. */
fun fail(reason: Reason, message: String, cause: Throwable? = null): Nothing =
    throw ProtocolException(reason, message, cause)
