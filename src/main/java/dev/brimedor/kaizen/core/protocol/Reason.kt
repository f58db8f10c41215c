/*
 * Failure reasons, each holding a lowercase wire string; path validation fails with PATH.
 */
package dev.brimedor.kaizen.core.protocol

enum class Reason(val wire: String) {
    MALFORMED("malformed"),
    UNSUPPORTED("unsupported"),
    AUTH("auth"),
    OVERSIZE("oversize"),
    MISMATCH("mismatch"),
    PATH("path"),
    PLACEHOLDER("placeholder"),
}
