/*
 * Opens a shared editing session for the scope's config files and returns a link to it. Files are
 * redacted with one placeholder tag for the whole bundle, built into an upload payload, sealed
 * with freshly generated session keys and checked against the server's upload limit. A single
 * server info call supplies the protocol check, the TTL bounds and that limit. The server session
 * is created before the local record is saved, so a failed upload leaves no record.
 */
package dev.brimedor.kaizen.core.service

import dev.brimedor.kaizen.core.crypto.Digests
import dev.brimedor.kaizen.core.crypto.OwnerSecret
import dev.brimedor.kaizen.core.crypto.SessionKeys
import dev.brimedor.kaizen.core.files.ConfigCollector
import dev.brimedor.kaizen.core.files.Scope
import dev.brimedor.kaizen.core.http.KaizenApi
import dev.brimedor.kaizen.core.protocol.EnvelopeCodec
import dev.brimedor.kaizen.core.protocol.Kind
import dev.brimedor.kaizen.core.protocol.PayloadCodec
import dev.brimedor.kaizen.core.protocol.Placeholders
import dev.brimedor.kaizen.core.protocol.ServerInfo
import dev.brimedor.kaizen.core.protocol.UploadFile
import dev.brimedor.kaizen.core.protocol.UploadPayload
import dev.brimedor.kaizen.core.redaction.RedactionRules
import dev.brimedor.kaizen.core.redaction.Redactor
import dev.brimedor.kaizen.core.session.SessionRecord
import dev.brimedor.kaizen.core.session.SessionStore

import java.time.Clock
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * The open flow: collect configs, check the server speaks protocol v1, redact,
 * encode the upload payload, seal it into an envelope, and create the session.
 */
class EditorService(
    private val collector: ConfigCollector,
    private val api: KaizenApi,
    private val sessions: SessionStore,
    private val owner: OwnerSecret,
    private val webUrl: String,
    private val clock: Clock = Clock.systemUTC(),
) {
    internal suspend fun open(
        scope: Scope,
        ttlSeconds: Int,
        rules: RedactionRules,
        reloadHints: Map<String, String>,
        server: ServerInfo,
        openedBy: String,
    ): OpenedEditor {
        val collected = collector.collect(scope)
        if (collected.files.isEmpty()) {
            throw KaizenException("editor.nothing-found",
                "no editable config files were found for ${scope.wire}")
        }

        val info = api.info()
        // Checked before keys are generated or any file is redacted, so an incompatible server
        // fails the call before that work.
        if (1 !in info.protocols) {
            throw KaizenException(
                "editor.incompatible",
                "the editor server does not speak protocol v1; " +
                    "update Kaizen or the web app",
            )
        }
        // The requested lifetime is clamped to the server's range; with bounds 300..86400, a
        // request of 100000 becomes 86400 and 60 becomes 300.
        val ttl = ttlSeconds.coerceIn(info.ttl.min, info.ttl.max)

        // One placeholder tag for the whole bundle, chosen so it collides with
        // none of the collected files' text.
        var tag = Placeholders.newTag()
        while (collected.files.any { Redactor.collides(it.text, tag) }) tag = Placeholders.newTag()

        val keys = SessionKeys.generate()
        // Truncating to whole seconds keeps fractional seconds out of the createdAt and expiresAt
        // strings.
        val now = clock.instant().truncatedTo(ChronoUnit.SECONDS)
        val expiresAt = now.plusSeconds(ttl.toLong())

        var secretCount = 0
        val files = collected.files.map { f ->
            val r = Redactor.redact(f.text, f.lang, rules, tag)
            secretCount += r.secrets.size
            // The digest covers the original bytes, not the redacted content; these digests become
            // the record's path-to-hash map.
            UploadFile(f.path, f.plugin, f.lang, Digests.sha256Hex(f.bytes), r.content, r.secrets)
        }

        // Reload hints survive only for plugins that own at least one uploaded file.
        val payload = UploadPayload(
            sid = keys.sid,
            createdAt = now.toString(),
            expiresAt = expiresAt.toString(),
            server = server,
            scope = scope.wire,
            files = files,
            reloadHints = reloadHints.filterKeys { plugin -> files.any { it.plugin == plugin } },
        )
        val plaintext = PayloadCodec.encodeUpload(payload)
        val envelope = EnvelopeCodec.seal(keys, Kind.UPLOAD, 0L, plaintext)
        val envelopeText = envelope.encode()
        // The limit is checked against the encoded envelope's character length; the message uses
        // integer division, so 1,600,000 characters reports 1562 KiB.
        if (envelopeText.length > info.limits.uploadBytes) {
            throw KaizenException(
                "editor.too-large",
                "these files are too large to upload together " +
                    "(${envelopeText.length / 1024} KiB, the limit is ${info.limits.uploadBytes / 1024} KiB); " +
                    "open a single plugin instead",
            )
        }

        // Only the sealed envelope and the hashes go to the server here; the fragment key is not
        // sent in this call.
        val created = api.createSession(envelope, owner.hashFor(keys.sid), keys.editHash, ttl)
        // The stored expiry is the server's value from the response, not the locally computed one,
        // and uploadSha256 hashes the plaintext before sealing.
        sessions.save(SessionRecord(
            sid = keys.sid,
            key = keys.fragmentKey,
            tag = tag,
            scope = scope.wire,
            createdAt = payload.createdAt,
            expiresAt = created.expiresAt,
            uploadSha256 = Digests.sha256Hex(plaintext),
            files = files.associate { it.path to it.sha256 },
            openedBy = openedBy,
        ))

        // The key rides in the URL fragment after #k=, and trailing slashes on webUrl are trimmed
        // so the path joins with one slash.
        val link = "${webUrl.trimEnd('/')}/e/${keys.sid}#k=${keys.fragmentKey}"
        return OpenedEditor(
            link = link,
            sid = keys.sid,
            expiresAt = Instant.parse(created.expiresAt),
            fileCount = files.size,
            secretCount = secretCount,
            skipped = collected.skipped,
        )
    }
}
