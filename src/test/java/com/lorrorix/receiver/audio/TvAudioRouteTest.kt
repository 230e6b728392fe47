package com.lorrorix.receiver.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiopolicy.AudioPolicy
import android.media.projection.IMediaProjection
import android.os.Binder
import android.os.Bundle
import com.tallano.appleconnect.ap.AudioSessionRegistry
import com.tallano.appleconnect.ap.Receiver
import device.AirPlaySpeaker
import java.io.File
import java.lang.reflect.Proxy
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowAudioRecord

/**
 * The TV's sound to an AirPlay speaker (the stand-in at 127.0.0.2, found on lo), through TvAudioRoute
 * as the volume popup and the phone remote call it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TvAudioRouteTest.CapturePolicy::class])
class TvAudioRouteTest {
    /** The TV's audio policy service, which admits the app's playback capture (Robolectric has none). */
    @Implements(AudioManager::class)
    class CapturePolicy : ShadowAudioManager() {
        companion object {
            @JvmStatic @Implementation
            fun registerAudioPolicyStatic(policy: AudioPolicy): Int { policy.setRegistration("tv-capture"); return 0 }
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val props = File(System.getenv("NEARBO_PROPS") ?: "target/props")
    private var route: ServiceController<TvAudioRouteService>? = null
    @Volatile private var crashed = false

    @Before
    fun start() {
        props.writeText("debug.nearbo.speaker_lan=lo\n")
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AirPlaySpeaker.start()
        // What the TV plays: a 440 Hz tone, in real time.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                if (crashed) return AudioRecord.ERROR_INVALID_OPERATION
                Thread.sleep(size * 1000L / (48000 * 4))
                for (i in offset until offset + size - 1 step 2) {
                    val v = (sin(t++ / 2 * 2 * Math.PI * 440 / 48000) * 8000).toInt()
                    b[i] = v.toByte(); b[i + 1] = (v shr 8).toByte()
                }
                return size
            }
        })
        // The app's start, as CastService.onCreate does it.
        AudioSessionRegistry.reapStale(app)
    }

    @After
    fun stop() {
        route?.destroy()
        props.writeText("")
    }

    /** Discovery, then the user picks the speaker and allows the capture, as Android would. */
    private fun routeToSpeaker(): Receiver {
        val speaker = TvAudioRoute.discover(app).single { it.name == AirPlaySpeaker.NAME }
        assertEquals(AirPlaySpeaker.HOST, speaker.host)
        TvAudioRoute.selectSpeakers(app, listOf(speaker))
        val consent = Robolectric.buildActivity(TvAudioCaptureActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(consent).receiveResult(shadowOf(consent).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        route = Robolectric.buildService(TvAudioRouteService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val before = AirPlaySpeaker.packets
        until("audio at the speaker") { TvAudioRoute.targets == listOf(speaker) && AirPlaySpeaker.packets > before + 10 }
        return speaker
    }

    @Test
    fun tvSoundGoesToTheSpeakerAndBack() {
        val speaker = routeToSpeaker()
        TvAudioRoute.setDeviceVolume(speaker.deviceId(), 0.5)
        until("volume at the speaker") { AirPlaySpeaker.requests.last() == "SET_PARAMETER volume: -15.000000" }
        AirPlaySpeaker.requests.clear()
        TvAudioRoute.selectTv(app)
        assertEquals(TvAudioRouteService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        route?.destroy(); route = null
        until("session torn down") { AirPlaySpeaker.open.isEmpty() && TvAudioRoute.targets.isEmpty() }
        assertEquals(listOf("SET_PARAMETER volume: -144.000000", "TEARDOWN"), AirPlaySpeaker.requests.takeLast(2))
    }

    @Test
    fun sessionLeftByACrashIsTornDownAtTheNextStart() {
        routeToSpeaker()
        // The process dies: the sound stops, its sockets close, no TEARDOWN goes out.
        crashed = true
        Thread.sleep(200)
        AudioSessionRegistry.forceCloseAll("crash")
        assertTrue(AirPlaySpeaker.open.isNotEmpty())
        AudioSessionRegistry.reapStale(app)
        until("stale session torn down") { AirPlaySpeaker.open.isEmpty() }
        until("record dropped") { app.getSharedPreferences("aircast", 0).getStringSet("pending_audio_teardown", null)?.isEmpty() == true }
    }

    @Test
    fun savedLagIsWhatTheSinkUses() {
        SyncSettings.save(app, 900)
        assertEquals(900L, SpeakerAudioSink.tvLagMs(app))
        // The debug property comes first, within 200..3000 ms.
        props.writeText("debug.nearbo.tv_lag_ms=1500\n")
        assertEquals(1500L, SpeakerAudioSink.tvLagMs(app))
        props.writeText("debug.nearbo.tv_lag_ms=50\n")
        assertEquals(900L, SpeakerAudioSink.tvLagMs(app))
    }

    /** The system's answer when the user allows the capture: a projection token. */
    private fun consent(): Intent {
        val binder = Binder()
        val token = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, _ ->
            when (m.returnType) {
                IMediaProjection::class.java.getMethod("asBinder").returnType -> binder
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        binder.attachInterface(token, IMediaProjection::class.java.name)
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what: ${TvAudioRoute.lastError} ${AirPlaySpeaker.requests} ${AirPlaySpeaker.packets}")
            Thread.sleep(50)
        }
    }
}
