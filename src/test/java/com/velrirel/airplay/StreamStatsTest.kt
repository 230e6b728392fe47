package com.velrirel.airplay

import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamStatsTest {
    private val oldDecoder = Any()
    private val newDecoder = Any()

    @Before
    fun reset() = StreamStats.resetStreams()

    @Test
    fun lateClearFromAnOldDecoderLeavesTheNewerOnesFigures() {
        StreamStats.publishSize(oldDecoder, 1280, 720)
        StreamStats.publishRender(oldDecoder)
        // The replacement starts before the old decoder's release reaches StreamStats.
        StreamStats.publishSize(newDecoder, 1920, 1080, 1920, 1088)
        StreamStats.publishRender(newDecoder)
        StreamStats.clearSize(oldDecoder)
        StreamStats.clearRender(oldDecoder)

        assertEquals(1920, StreamStats.videoWidth)
        assertEquals(1080, StreamStats.videoHeight)
        assertEquals(1088, StreamStats.videoBufferHeight)
        assertEquals(2L, StreamStats.videoRenderedFrames)
        assertTrue(StreamStats.videoLastRenderAt in 1..SystemClock.elapsedRealtime())

        // The owner's own clear does wipe them.
        StreamStats.clearSize(newDecoder)
        StreamStats.clearRender(newDecoder)
        assertEquals(0, StreamStats.videoWidth)
        assertEquals(0, StreamStats.videoHeight)
        assertEquals(0L, StreamStats.videoLastRenderAt)
    }
}
