/*
 * Turns a pairing record into compact JSON, then unpadded URL-safe Base64 behind a fixed prefix,
 * and parses that text back; decoding yields null on malformed text or blank h or p.
 */
package com.ixratix.jixunying.model

import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class PairingCode(
    val h: String,
    val p: String,
    val n: String = "",
    val b: List<String> = RelaySettings.DEFAULT_BROKERS,
) {
    fun encode(): String {
        val json = compact.encodeToString(this)
        return PREFIX + Base64.UrlSafe.encode(json.encodeToByteArray()).trimEnd('=')
    }

    companion object {
        /**
         * Fields equal to their defaults are left out to shorten the code.
         */
        private val compact = Json { encodeDefaults = false; ignoreUnknownKeys = true }
        const val PREFIX = "JXY1-"

        fun decode(text: String): PairingCode? {
            // Text without the prefix gives an empty body, hence null.
            val body = text.trim().substringAfter(PREFIX, "").filterNot(Char::isWhitespace)
            if (body.isEmpty()) return null
            // Restore the '=' padding stripped by encode()
            val padded = body + "=".repeat((4 - body.length % 4) % 4)
            // Any Base64 or JSON failure becomes null.
            return runCatching {
                appJson.decodeFromString<PairingCode>(
                    Base64.UrlSafe.decode(padded).decodeToString(),
                )
            }.getOrNull()?.takeIf { it.h.isNotBlank() && it.p.isNotBlank() }
        }
    }
}
