package dev.brimedor.kaizen

import dev.brimedor.kaizen.core.crypto.Randomness
import java.time.Duration
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap

/**
 * Values parked under a short random token until their owner confirms them within [ttl].
 * The map is in memory only; letting a token run out is the safe default.
 */
class Confirmations(private val ttl: Duration = Duration.ofMinutes(2)) {

    class Pending<T>(val owner: String, val value: T, val expiresAt: Instant)

    private val pending = ConcurrentHashMap<String, Pending<Any>>()

    /** A new pending item displaces all of the same owner's previous ones. */
    fun <T : Any> put(owner: String, value: T, now: Instant = Instant.now()): String {
        /**
         * Each owner has at most one pending item, so a new put cancels any confirmation the owner
         * had not finished yet.
         */
        pending.entries.removeIf { it.value.owner == owner }
        /**
         * There are 31 symbols over 6 places, so 31^6 ≈ 887 million possible tokens.
         */
        val token = Randomness.chars("abcdefghjkmnpqrstuvwxyz23456789", 6)
        pending[token] = Pending(owner, value, now.plus(ttl))
        return token
    }

    /**
     * Returns null on an unknown token, a token issued to someone else, expiry, or wrong type.
     */
    inline fun <reified T> take(owner: String, token: String, now: Instant = Instant.now()): T? {
        val value = remove(owner, token, now) ?: return null
        // A value of the wrong type gives null, not a ClassCastException. The token is already
        // consumed either way.
        return value as? T
    }

    /**
     * Tokens are one-shot for their owner: the owner's attempt consumes them, expired or not.
     * Another owner's attempt leaves the token in place.
     */
    @PublishedApi
    internal fun remove(owner: String, token: String, now: Instant): Any? {
        val entry = pending[token] ?: return null
        // A mismatched owner returns before the remove, so the real owner can still use the token.
        if (entry.owner != owner) return null
        pending.remove(token)
        // At exactly expiresAt the item counts as expired, the same boundary prune uses.
        return if (entry.expiresAt.isAfter(now)) entry.value else null
    }

    fun prune(now: Instant) {
        pending.entries.removeIf { !it.value.expiresAt.isAfter(now) }
    }
}
