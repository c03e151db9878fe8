/*
 * Stores any serializable value in KMMPreference as its JSON string and decodes it back, giving
 * null for an absent key.
 */
package cloud.ralsavia.core.storage

import cloud.ralsavia.core.preference.KMMPreference
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal inline fun <reified T> KMMPreference.read(key: String): T? =
    getString(key)?.let { Json.decodeFromString<T>(it) }

internal inline fun <reified T> KMMPreference.write(key: String, value: T) =
    put(key, Json.encodeToString(value))
