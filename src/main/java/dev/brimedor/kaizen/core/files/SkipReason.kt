/*
 * Each reason carries a human-readable description that says why a listing left a file out.
 */
package dev.brimedor.kaizen.core.files

/** Why a listing omitted a file. */
internal enum class SkipReason(
    val description: String,
) {
    TOO_LARGE("larger than the size limit"),
    NOT_TEXT("not valid UTF-8 text"),
    SYMLINK("a symbolic link"),
    UNSAFE_PATH("an unsafe path"),
    LIMIT_REACHED("over the file count or total size limit"),
    UNREADABLE("could not be read"),
}
