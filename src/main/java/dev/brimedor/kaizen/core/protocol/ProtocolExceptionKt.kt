@file:JvmName("ProtocolExceptionKt")

package dev.brimedor.kaizen.core.protocol

/** Throw a [ProtocolException]. */
fun fail(reason: Reason, message: String, cause: Throwable? = null): Nothing =
    throw ProtocolException(reason, message, cause)
