package com.lorrorix.receiver.weather

import org.json.JSONArray
import org.json.JSONObject

/**
 * Numbers or numeric strings. Absent, JSON null or unparsable give null.
 */
internal fun JSONObject.num(name: String): Double? =
    if (has(name) && !isNull(name)) optString(name).toDoubleOrNull() else null

internal fun JSONArray.num(i: Int): Double? =
    if (i < length() && !isNull(i)) optString(i).toDoubleOrNull() else null

/** The same readings in call form, as IpLocation and XiaomiWeather use them (JVM names apart). */
@JvmName("numOf")
internal fun num(o: JSONObject, name: String): Double? = o.num(name)

@JvmName("numOf")
internal fun num(a: JSONArray, i: Int): Double? = a.num(i)
