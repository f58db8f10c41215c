package dev.brimedor.kaizen.core.files

import dev.brimedor.kaizen.core.protocol.Lang

/** One collected config file: its server-relative [path], the bytes read and their UTF-8 [text]. */
class CollectedFile(
    val path: String,
    val plugin: String?,
    val lang: Lang,
    val bytes: ByteArray,
    val text: String,
)
