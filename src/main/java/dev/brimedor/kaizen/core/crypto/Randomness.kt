/*
 * Draws bytes and strings from one shared SecureRandom.
 */
package dev.brimedor.kaizen.core.crypto

import java.security.SecureRandom

object Randomness {

    private val secure = SecureRandom()

    fun bytes(count: Int): ByteArray = ByteArray(count).also(secure::nextBytes)

    /**
     * Each character is picked independently by a uniform index, and an empty alphabet makes
     * nextInt throw.
     */
    fun chars(alphabet: String, count: Int): String = buildString {
        repeat(count) { append(alphabet[secure.nextInt(alphabet.length)]) }
    }
}
