package com.lorrorix.receiver.weather

import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers or numeric strings. Absent, JSON null or unparsable give null.
 */
private fun JSONObject.num(name: String): Double? =
    if (has(name) && !isNull(name)) optString(name).toDoubleOrNull() else null

private fun JSONArray.num(i: Int): Double? =
    if (i < length() && !isNull(i)) optString(i).toDoubleOrNull() else null
