package dev.brimedor.kaizen.core.http

/**
 * A request that did not return a usable result, carrying a structured [failure].
 * [status] is the HTTP status (0 by default) and [code] an optional error code.
 */
class ApiException(
    val failure: ApiFailure,
    message: String,
    val status: Int = 0,
    val code: String? = null,
    cause: Throwable? = null,
) : Exception(message, cause)
