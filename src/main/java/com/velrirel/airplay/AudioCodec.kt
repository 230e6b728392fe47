package com.velrirel.airplay

/** 音频编解码标识。 */
enum class AudioCodec { ALAC, AAC_ELD, UNKNOWN }
