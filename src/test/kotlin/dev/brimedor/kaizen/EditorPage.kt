/*
 * Plays the browser's part of the editor, starting from the link the plugin prints. The base URL
 * and sid come from the link, and the key from its fragment; both go into one SessionKeys, used to
 * open the upload and to seal changes. upload fetches the session and decrypts its envelope. save
 * calls upload again, builds a changes payload tied to that upload by its SHA-256, and posts it
 * sealed, getting back an apply code.
 */
package dev.brimedor.kaizen

import dev.brimedor.kaizen.core.crypto.Digests
import dev.brimedor.kaizen.core.crypto.SessionKeys
import dev.brimedor.kaizen.core.encoding.Base64Url
import dev.brimedor.kaizen.core.protocol.ChangedFile
import dev.brimedor.kaizen.core.protocol.ChangesPayload
import dev.brimedor.kaizen.core.protocol.Envelope
import dev.brimedor.kaizen.core.protocol.EnvelopeCodec
import dev.brimedor.kaizen.core.protocol.Kind
import dev.brimedor.kaizen.core.protocol.PayloadCodec
import dev.brimedor.kaizen.core.protocol.UploadPayload
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Instant
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Does what the editor page does in the browser, with the plugin's own codec. */
class EditorPage(link: String) {
    /**
     * A link has the form base/e/sid#k=key.
     */
    private val base = link.substringBefore("/e/")
    val sid = link.substringAfter("/e/").substringBefore("#")
    /**
     * The key is the base64url text after "#k="; a link without a readable key fails here, at
     * construction.
     */
    private val keys = SessionKeys(Base64Url.decodeOrNull(link.substringAfter("#k="))!!, sid)
    private val http = HttpClient.newHttpClient()

    fun get(path: String): String {
        val response = http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 fails the test, with the body as its message.
        assertEquals(200, response.statusCode(), response.body())
        return response.body()
    }

    /** The decrypted upload and the SHA-256 of its JSON. */
    fun upload(): Pair<UploadPayload, String> {
        val envelope = Envelope.fromJson(Json.parseToJsonElement(get("/api/v1/sessions/$sid")).jsonObject["envelope"]!!)
        val plaintext = EnvelopeCodec.open(keys, Kind.UPLOAD, envelope)
        // The hash covers the decrypted bytes, the same value save reports as uploadSha256.
        return PayloadCodec.decodeUpload(plaintext, sid) to Digests.sha256Hex(plaintext)
    }

    /** Saves the files [edit] changes (it answers null to leave one alone) and returns the apply code. */
    fun save(edit: (path: String, content: String) -> String?): String {
        val (upload, uploadSha256) = upload()
        // Each changed file keeps the sha256 from the upload, and apply compares it with the file
        // on disk.
        val files = upload.files.mapNotNull { f -> edit(f.path, f.content)?.let { ChangedFile(f.path, f.sha256, it) } }
        val payload = ChangesPayload(sid = sid, uploadSha256 = uploadSha256, createdAt = Instant.now().toString(), files = files)
        val envelope = EnvelopeCodec.seal(keys, Kind.CHANGES, 1, PayloadCodec.encodeChanges(payload))
        // The edit token from the session keys is the bearer that allows posting changes.
        val request = HttpRequest.newBuilder(URI.create("$base/api/v1/sessions/$sid/changes"))
            .header("Authorization", "Bearer " + Base64Url.encode(keys.editToken))
            .POST(HttpRequest.BodyPublishers.ofString(envelope.encode())).build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        assertEquals(200, response.statusCode(), response.body())
        return Json.parseToJsonElement(response.body()).jsonObject["code"]!!.jsonPrimitive.content
    }
}
