/*
 * Carries a file's path, target, and before and after bytes; BackupStore saves before and digests
 * both.
 */
package dev.brimedor.kaizen.core.apply

import java.nio.file.Path

class FileChange(val path: String, val target: Path, val before: ByteArray, val after: ByteArray)
