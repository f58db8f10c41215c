package dev.brimedor.kaizen.core.files

/** What [ConfigCollector.collect] found: the files to upload and the ones it left out. */
internal class CollectedFiles(val files: List<CollectedFile>, val skipped: List<Skipped>)
