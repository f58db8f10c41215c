/*
 * Wraps the editor server's JSON-over-HTTP endpoints in blocking calls. Each call goes through
 * call, which builds the request, sends it, and turns transport errors and statuses outside
 * 200..299 into an ApiException. The answer text then goes either to decode, for typed answers, or
 * to parse, for the claim answer that is read field by field. Both turn unreadable JSON into a
 * PROTOCOL failure. The one HttpClient and Json instance are built once and shared by every call;
 * nothing else is kept between calls.
 */
package dev.brimedor.kaizen.core.http

import dev.brimedor.kaizen.core.protocol.Envelope
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import javax.net.ssl.SSLException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * The editor server's HTTP API (v1) as the plugin calls it. Every failure comes out as an
 * [ApiException] whose [ApiFailure] says what went wrong.
 */
class KaizenApi(
    private val webUrl: String,
    private val userAgent: String,
    private val timeout: Duration,
) {
    /**
     * The same timeout limits connecting here and, per request in call, the wait for the answer.
     */
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(timeout).build()
    /**
     * ignoreUnknownKeys lets the server add fields to its answers without making decode fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun info(): EditorServerInfo = decode(EditorServerInfo.serializer(), call("GET", "/api/v1/info", null, null))

    /**
     * The hashes and the TTL travel as plain JSON beside the envelope, and no bearer is sent, so
     * creating a session needs no token.
     */
    fun createSession(envelope: Envelope, ownerHash: String, editHash: String, ttlSeconds: Int): CreatedSession {
        val body = buildJsonObject {
            put("envelope", envelope.toJson())
            put("ownerHash", ownerHash)
            put("editHash", editHash)
            put("ttlSeconds", ttlSeconds)
        }
        return decode(CreatedSession.serializer(), call("POST", "/api/v1/sessions", body, null))
    }

    /** Claims the changes saved under [code]; the editor hands them out once. */
    fun claim(code: String, bearer: String): ClaimedChanges {
        // The answer is read by hand rather than through a serializer, so that a missing sid or
        // envelope gets its own PROTOCOL message.
        val answer = call("POST", "/api/v1/claim", buildJsonObject { put("code", code) }, bearer)
        val obj = parse(answer)
        // Only a JSON string counts as a sid: a number, or a JSON null, gives null here and so the
        // PROTOCOL failure below.
        val sid = (obj["sid"] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val envelope = obj["envelope"] as? JsonObject
        if (sid == null || envelope == null) throw protocol("the editor's claim answer has no sid or envelope")
        return ClaimedChanges(sid, Envelope.fromJson(envelope))
    }

    fun markApplied(sid: String, bearer: String) {
        // An empty object is sent rather than null, so call takes the body branch and really sends
        // a POST.
        call("POST", "/api/v1/sessions/$sid/applied", JsonObject(emptyMap()), bearer)
    }

    private fun call(method: String, path: String, body: JsonObject?, bearer: String?): String {
        val request = HttpRequest.newBuilder(URI.create(webUrl + path))
            .timeout(timeout)
            .header("User-Agent", userAgent)
            .header("Accept", "application/json")
            .apply { if (bearer != null) header("Authorization", "Bearer $bearer") }
            .apply {
                // Only a null body makes this a GET, whatever method says; any body, even an empty
                // object, is sent with the given method. For example, info passes "GET" with null.
                if (body == null) GET()
                else header("Content-Type", "application/json").method(method, HttpRequest.BodyPublishers.ofString(body.toString()))
            }
            .build()
        // Catch order matters: HttpTimeoutException and SSLException are both IOExceptions, so if
        // they were caught after IOException they would be reported as UNREACHABLE.
        val response = try {
            client.send(request, HttpResponse.BodyHandlers.ofString())
        } catch (e: HttpTimeoutException) {
            throw ApiException(ApiFailure.TIMEOUT, "the editor at $webUrl did not answer within ${timeout.seconds}s", cause = e)
        } catch (e: SSLException) {
            throw ApiException(ApiFailure.TLS, "a secure connection to $webUrl failed (${e.message})", cause = e)
        } catch (e: IOException) {
            throw ApiException(ApiFailure.UNREACHABLE, "could not reach the editor at $webUrl (${e.message ?: e.javaClass.simpleName})", cause = e)
        }
        // Any other status, redirects included, is an HTTP failure; a client built as above does
        // not follow redirects.
        if (response.statusCode() !in 200..299) {
            // The error body is read best-effort: a body that is not JSON, or not an object,
            // leaves code and message null, and the failure still carries the status, e.g. "the
            // editor answered 404".
            val error = runCatching { parse(response.body()) }.getOrNull()
            val code = (error?.get("error") as? JsonPrimitive)?.content
            val message = (error?.get("message") as? JsonPrimitive)?.content
            throw ApiException(
                ApiFailure.HTTP,
                "the editor answered ${response.statusCode()}" + (message?.let { ": $it" } ?: ""),
                status = response.statusCode(),
                code = code,
            )
        }
        // The raw text is returned; each caller picks decode or parse for it.
        return response.body()
    }

    /**
     * jsonObject throws IllegalArgumentException for an array or a primitive.
     * SerializationException is a subclass of it, so it must be caught first to keep the two
     * messages apart.
     */
    private fun parse(text: String): JsonObject = try {
        json.parseToJsonElement(text).jsonObject
    } catch (e: SerializationException) {
        throw protocol("the editor's answer is not valid JSON", e)
    } catch (e: IllegalArgumentException) {
        throw protocol("the editor's answer is not a JSON object", e)
    }

    // SerializationException is an IllegalArgumentException, so this takes both.
    private fun <T> decode(serializer: KSerializer<T>, text: String): T = try {
        json.decodeFromString(serializer, text)
    } catch (e: IllegalArgumentException) {
        throw protocol("the editor's answer could not be read", e)
    }

    private fun protocol(message: String, cause: Throwable? = null) = ApiException(ApiFailure.PROTOCOL, message, cause = cause)
}
