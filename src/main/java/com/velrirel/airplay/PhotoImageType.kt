package com.velrirel.airplay

/**
 * A usable still-image type for the AirPlay Photo action.
 */
enum class PhotoImageType(val mimeType: String) {
    /**
     * Each constant carries the MIME type string for its image format.
     */
    JPEG("image/jpeg"),
    PNG("image/png"),
}
