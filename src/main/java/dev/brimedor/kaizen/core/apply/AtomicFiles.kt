/*
 * Replaces a file's contents by writing the bytes to a randomly tagged temp file in the same
 * folder, flushing it to disk, setting its permissions, then moving it over the target. write runs
 * these steps in order, calling copyPermissions after the temp is filled and before the move. A
 * finally block deletes the temp whether or not the move succeeded.
 */
package dev.brimedor.kaizen.core.apply

import dev.brimedor.kaizen.core.crypto.Randomness
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermission
import java.nio.file.attribute.PosixFilePermissions

object AtomicFiles {
  private val OWNER_ONLY: Set<PosixFilePermission> = PosixFilePermissions.fromString("rw-------")

  // Atomic same-folder temp replace — an interrupted write never leaves a half-written target.
  fun write(target: Path, bytes: ByteArray, ownerOnly: Boolean = false) {
    // The temp is put next to the target so the move stays within one folder.
    val parent =
        target.toAbsolutePath().parent ?: throw IOException("no parent folder for $target")
    val tag = Randomness.chars("abcdefghijklmnopqrstuvwxyz0123456789", 8)
    val temp = parent.resolve(".${target.fileName}.kaizen-$tag.tmp")
    try {
      // CREATE_NEW fails rather than overwrite an existing temp with the same tag. An owner-only
      // temp is created owner-only, so no other user can open it while it is filled.
      val attrs =
          if (ownerOnly && Files.getFileStore(parent).supportsFileAttributeView("posix"))
              arrayOf(PosixFilePermissions.asFileAttribute(OWNER_ONLY))
          else emptyArray()
      FileChannel.open(temp, setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE), *attrs).use { ch ->
        val buf = ByteBuffer.wrap(bytes)
        while (buf.hasRemaining()) ch.write(buf)
        // Flushes data and metadata to storage before the move, so the renamed file already holds
        // every byte.
        ch.force(true)
      }
      copyPermissions(target, temp, ownerOnly)
      try {
        Files.move(
            temp,
            target,
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
      } catch (_: AtomicMoveNotSupportedException) {
        // This fallback still replaces the target, but not as one atomic step.
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
      }
    } finally {
      // After a successful move the temp no longer exists, so this only removes a leftover from a
      // failed write or move.
      Files.deleteIfExists(temp)
    }
  }

  /**
   * Does nothing on stores without POSIX attributes, and reads the target's permissions without
   * following symlinks.
   */
  private fun copyPermissions(original: Path, temp: Path, ownerOnly: Boolean) {
    if (!Files.getFileStore(temp).supportsFileAttributeView("posix")) return
    val perms =
        if (ownerOnly) OWNER_ONLY
        else {
          // A new target has no permissions to mirror, so the temp keeps the ones it was created
          // with.
          if (!Files.exists(original, LinkOption.NOFOLLOW_LINKS)) return
          Files.getPosixFilePermissions(original, LinkOption.NOFOLLOW_LINKS)
        }
    Files.setPosixFilePermissions(temp, perms)
  }
}
