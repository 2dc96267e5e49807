/*
 * Wraps a JSONObject so that callers read fields with a fallback value and do not handle
 * JSONException for missing keys.
 */
package app.util

import org.json.JSONObject

/**
 * Reads fields of a JSON object, giving the default when a field is missing.
 */
class JsonFields(private val json: JSONObject) {

    /**
     * optInt also falls back when the key exists but its value cannot be read as a number.
     */
    @JvmOverloads
    fun getInt(key: String, default: Int = 0): Int = json.optInt(key, default)

    @JvmOverloads
    fun getString(key: String, default: String = ""): String = if (json.has(key)) json.getString(key) else default

    @JvmOverloads
    fun optString(key: String, default: String = ""): String = json.optString(key, default)
}
