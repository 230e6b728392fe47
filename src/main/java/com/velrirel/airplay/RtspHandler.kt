package com.velrirel.airplay

/** True when the request targets `/photo`, ignoring any query string. */
internal fun RtspRequest.isPhotoRequest(): Boolean = uri.substringBefore("?") == "/photo"

/**
 * The version token echoed into the response line: the request's own version
 * when it is an HTTP request, otherwise `RTSP/1.0`.
 */
internal fun RtspRequest.responseProtocol(): String =
    if (protocol.startsWith("HTTP/")) protocol else "RTSP/1.0"

/**
 * Whether the request body is a binary plist, detected by its `bplist00` magic.
 */
internal fun RtspRequest.isPlistBody(): Boolean =
    bodyBytes.size >= 8 && String(bodyBytes, 0, 8, Charsets.US_ASCII) == "bplist00"
