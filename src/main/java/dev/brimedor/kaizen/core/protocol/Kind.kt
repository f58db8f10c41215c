/*
 * Pairs each envelope kind with its wire string; unknown strings parse to null.
 */
package dev.brimedor.kaizen.core.protocol

enum class Kind(val wire: String) {
    UPLOAD("upload"),
    CHANGES("changes"),
    ;

    companion object {
        fun fromWire(value: String): Kind? = entries.firstOrNull { it.wire == value }
    }
}
