package com.velrirel.airplay

/** Result of validating AirPlay photo bytes before displaying them. */
sealed class PhotoValidation {
    data class Valid(val imageType: PhotoImageType) : PhotoValidation()
    /**
     * A failed check carries only a text reason, with no image type attached.
     */
    data class Invalid(val reason: String) : PhotoValidation()
}
