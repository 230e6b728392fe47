package com.velrirel.airplay

/**
 * The response body exactly as it goes on the wire: raw binary bplist bytes when present, otherwise
 * the UTF-8 [body] string.
 */
fun RtspResponse.wireBody(): ByteArray = bodyBytes ?: body.toByteArray(Charsets.UTF_8)
