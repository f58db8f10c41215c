package dev.brimedor.kaizen.core.http

/** Coarse classification of a request failure, carried by [ApiException]. */
enum class ApiFailure {
    /** The server could not be reached. */
    UNREACHABLE,

    /** The TLS handshake failed. */
    TLS,

    /** The connection or request timed out. */
    TIMEOUT,

    /** The server returned an unusable response. */
    HTTP,

    /** Any other client-side problem. */
    PROTOCOL,
}
