package com.lorrorix.receiver

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionArbiterTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() = SessionArbiter.resetForTest()

    @Test
    fun secondPhoneIsRefusedWhileTheFirstCastsThenGrantedAfterRelease() {
        val arbiter = SessionArbiter.get(context)
        assertEquals(SessionArbiter.Result.GRANTED, arbiter.acquire("DLNA", "phone-a", "Phone A", "127.0.0.2").result)
        val busy = arbiter.acquire("AirPlay", "phone-b", "Phone B", "127.0.0.3")
        assertEquals(SessionArbiter.Result.BUSY, busy.result)
        assertEquals("Phone A", busy.owner?.deviceName)
        arbiter.release("DLNA", "phone-a")
        assertEquals(SessionArbiter.Result.GRANTED, arbiter.acquire("AirPlay", "phone-b", "Phone B", "127.0.0.3").result)
    }
}
