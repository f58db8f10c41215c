package dev.brimedor.kaizen.core.protocol

import dev.brimedor.kaizen.core.crypto.Randomness

/**
 * Placeholder identity: `KAIZEN_SECRET_<n>_<tag>`.
 */
object Placeholders {

  /** Length of the random tag. */
  const val TAG_LENGTH = 4

  /**
   * Lowercase letters and digits, matching the [a-z0-9] class in both patterns; changing one
   * without the others lets newTag produce ids ID_PATTERN rejects.
   */
  private const val TAG_ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

  /** A complete, well-formed placeholder id. */
  val ID_PATTERN: Regex = Regex("^KAIZEN_SECRET_[1-9][0-9]*_[a-z0-9]{$TAG_LENGTH}$")

  /** The same shape with no anchors, for finding placeholders inside edited text. */
  val ANY: Regex = Regex("KAIZEN_SECRET_[1-9][0-9]*_[a-z0-9]{$TAG_LENGTH}")

  /** Build a placeholder id. */
  fun id(index: Int, tag: String): String = "KAIZEN_SECRET_${index}_$tag"

  /** A fresh random tag from a fixed alphabet. */
  fun newTag(): String = Randomness.chars(TAG_ALPHABET, TAG_LENGTH)

  fun isValidTag(tag: String): Boolean = tag.length == TAG_LENGTH && tag.all { it in TAG_ALPHABET }
}
