package com.lorrorix.receiver.nearbo.media

/**
 * One playable media request, parsed from a raw key/value map.
 */
data class MediaRequest(
    val url: String,
    val title: String,
    val poster: String,
    val headers: Map<String, String>,
    /** True when the raw `tls` value is `"pinned"`. */
    val tlsPinned: Boolean,
    val subtitles: List<Subtitle>,
) {
    data class Subtitle(
        val id: String,
        val label: String,
        val language: String,
        val url: String,
        val format: String,
    )

    companion object {
        /** Parses a raw map into a [MediaRequest], or null when its URL is missing or not http(s). */
        @JvmStatic
        fun from(raw: Map<String, Any?>): MediaRequest? {
            // A missing or non-string url becomes empty here, so it fails the scheme check below
            // and the request is rejected.
            val url = (raw["url"] as? String)?.trim().orEmpty()
            if (url.isEmpty() || !(url.startsWith("https://") || url.startsWith("http://"))) {
                return null
            }

            // Only carry string→string headers; drop anything else rather than failing the whole request.
            val headers = mutableMapOf<String, String>()
            (raw["headers"] as? Map<*, *>)?.forEach { (k, v) ->
                if (k is String && v is String && headers.size < 32) headers[k] = v
            }

            // Non-map entries and subtitles without an http(s) URL are skipped. At most 16
            // subtitles are kept and later ones are dropped.
            val subtitles = mutableListOf<Subtitle>()
            (raw["subtitles"] as? List<*>)?.forEach { entry ->
                val map = entry as? Map<*, *> ?: return@forEach
                val subUrl = (map["url"] as? String)?.trim().orEmpty()
                if (!(subUrl.startsWith("https://") || subUrl.startsWith("http://"))) return@forEach
                // This check runs after the URL filter, so the cap counts only kept subtitles.
                if (subtitles.size >= 16) return@forEach
                // The default id uses the number of subtitles already kept, so a third kept
                // subtitle without an id becomes "s2". The format is lowercased so callers can
                // compare it exactly.
                subtitles += Subtitle(
                    id = (map["id"] as? String) ?: "s${subtitles.size}",
                    label = (map["label"] as? String) ?: "",
                    language = (map["lang"] as? String) ?: "",
                    url = subUrl,
                    format = ((map["format"] as? String) ?: "").lowercase(),
                )
            }

            return MediaRequest(
                url = url,
                title = (raw["title"] as? String) ?: "",
                poster = (raw["poster"] as? String) ?: "",
                headers = headers,
                tlsPinned = (raw["tls"] as? String) == "pinned",
                subtitles = subtitles,
            )
        }
    }
}
