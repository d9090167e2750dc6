/*
 * Runs both players under Robolectric and watches their outputs. The outputs are the shadow
 * vibrator, the torch mode of camera 0, and the play state of the AudioTrack that received data.
 * PlayMorseCodeService is driven by start intents like the ones MainActivity sends, and
 * PlayFlashService through the playFlash object from its binder. signals() polls all three outputs
 * about once a millisecond while a player reports it is playing, and counts off-to-on edges. Since
 * playback runs alongside the test, the counts and durations rest on wall-clock sleeps.
 */
package com.fenvotro.morsecode

import android.app.Service
import android.content.Intent
import android.hardware.Camera
import android.media.AudioTrack
import android.os.Vibrator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** PlayMorseCodeService, started as the app starts it, and the older bound PlayFlashService. */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow vibrator exposes isVibrating and isCancelled, which the tests read as the
     * vibration channel.
     */
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    private val tracks = mutableListOf<AudioTrack>()

    init {
        // The listener adds a track each time audio data is written; the tone probe and the checks
        // use single(), which throws unless the list holds exactly one entry.
        ShadowAudioTrack.addAudioDataListener { track, _, _ -> tracks += track }
    }

    /**
     * Speed is always Fast and vibration always on; all switches flash and sound together.
     */
    private fun playIntent(morseS: String, loop: Boolean = false, all: Boolean = false) =
        Intent(app, PlayMorseCodeService::class.java).setAction("MorseCodePlayer-PlayPause")
            .putExtra("morseS", morseS).putExtra("speed", "Fast").putExtra("isVibrateOn", true)
            .putExtra("isFlashOn", all).putExtra("isSoundOn", all).putExtra("isLoopOn", loop)

    private fun flashPlayer(service: PlayFlashService) = (service.onBind(Intent()) as PlayFlashService.PlayFlashBinder).playFlash

    /** Robolectric gives every open of camera 0 the same parameters, so this sees the player's. */
    private val camera by lazy { Camera.open() }

    private fun torchOn() = camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_TORCH

    /** Counts how often vibration, torch and tone switch on while [playing], up to [millis]. */
    private fun signals(playing: () -> Boolean, millis: Long = 5000): IntArray {
        // Index 0 is vibration, 1 the torch and 2 the tone; the tone counts as on only once a
        // track exists and is playing.
        val on = listOf({ vibrator.isVibrating }, ::torchOn, { tracks.isNotEmpty() && tracks.single().playState == AudioTrack.PLAYSTATE_PLAYING })
        val counts = IntArray(3)
        val was = BooleanArray(3)
        val deadline = System.currentTimeMillis() + millis
        while (playing() && System.currentTimeMillis() < deadline) {
            for (i in on.indices) {
                val now = on[i]()
                // Only rising edges count, so samples off, on, on, off, on give 2, and a signal
                // held on across many samples counts once.
                if (now && !was[i]) counts[i]++
                was[i] = now
            }
            // Signals shorter than the sampling gap can fall between samples and go uncounted.
            Thread.sleep(1)
        }
        return counts
    }

    @Test
    fun playSignalsEachDotAndDashAndSkipsOtherCharacters() {
        val player = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent(".x-", all = true))
            .create().startCommand(0, 1).get()
        // 'x' is neither dot nor dash, so ".x-" gives exactly two switch-ons on each of the three
        // channels.
        assertArrayEquals(intArrayOf(2, 2, 2), signals(player::isPlay))
        assertFalse(torchOn())
        assertTrue(vibrator.isCancelled)
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, tracks.single().playState)
    }

    @Test
    fun loopRepeatsUntilPlayPauseStopsIt() {
        val controller = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent(".", loop = true))
        val player = controller.create().startCommand(0, 1).get()
        // Loop repeats the single dot, so at least two vibrations fit in 800 ms.
        assertTrue(signals(player::isPlay, 800)[0] >= 2)
        assertTrue(player.isPlay())

        // A second play-pause while playing stops the play instead of restarting it.
        controller.withIntent(playIntent(".")).startCommand(0, 2)
        assertFalse(player.isPlay())
        // The sleep lets any symbol already under way finish, so no switch-on in the next 300 ms
        // is allowed.
        Thread.sleep(300)
        assertEquals(0, signals({ true }, 300)[0])
    }

    @Test
    fun playPauseTwiceWithinASymbolPlaysOnlyTheNewCode() {
        val controller = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent("-"))
        val player = controller.create().startCommand(0, 1).get()
        // 60 ms falls inside the dash; the repeated intent then pauses it, and the new code starts
        // at once.
        Thread.sleep(60)
        controller.startCommand(0, 2)
        controller.withIntent(playIntent("....")).startCommand(0, 3)
        // Exactly 4 means only the four dots of the new code switch the vibrator on, with nothing
        // counted from the interrupted dash.
        assertEquals(4, signals(player::isPlay)[0])
    }

    @Test
    fun emptyCodeWithLoopEndsAtOnce() {
        val player = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent("", loop = true))
            .create().startCommand(0, 1).get()
        val flash = flashPlayer(Robolectric.buildService(PlayFlashService::class.java).create().get())
        flash.play("", true, false, false, true, "Fast")
        Thread.sleep(300)
        assertFalse(player.isPlay())
        assertFalse(flash.isPlay)
    }

    @Test
    fun cancelStopsTheService() {
        val controller = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent(".", loop = true))
        val player = controller.create().startCommand(0, 1).get()
        controller.withIntent(Intent(app, PlayMorseCodeService::class.java).setAction("MorseCodePlayer-Cancel"))
            .startCommand(0, 2)
        assertFalse(player.isPlay())
        // isStoppedBySelf shows that the cancel action made the service call stopSelf.
        assertTrue(shadowOf(player).isStoppedBySelf)
        // A sticky restart hands in no intent.
        assertEquals(Service.START_STICKY, player.onStartCommand(null, 0, 3))
    }

    @Test
    fun destroyEndsThePlayAndReleasesCameraAndTone() {
        val controller = Robolectric.buildService(PlayMorseCodeService::class.java, playIntent(".", loop = true, all = true))
        val player = controller.create().startCommand(0, 1).get()
        val flashController = Robolectric.buildService(PlayFlashService::class.java).create()
        val flash = flashPlayer(flashController.get())
        flash.play(".", false, true, true, true, "Fast")
        Thread.sleep(200)
        controller.destroy()
        flashController.destroy()
        assertFalse(player.isPlay())
        assertFalse(flash.isPlay)
        for (service in listOf(player, flash)) {
            // Both objects are read through reflection on a private field named camera, which must
            // exist on each class.
            val camera = service.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(service)
            assertTrue(shadowOf(camera as Camera).isReleased)
        }
        // Each player made one track, and a released AudioTrack reports STATE_UNINITIALIZED.
        assertEquals(listOf(AudioTrack.STATE_UNINITIALIZED, AudioTrack.STATE_UNINITIALIZED), tracks.map { it.state })
    }

    @Test
    fun slowTakesThreeTimesAsLongAsFast() {
        fun millis(speed: String): Long {
            val service = Robolectric.buildService(PlayMorseCodeService::class.java).create().get()
            // This path plays through the binder without any start intent, then busy-waits until
            // isPlay() turns false.
            val player = (service.onBind(Intent()) as PlayMorseCodeService.PlayMorseCodeBinder).getPlayMorseCode()
            val start = System.nanoTime()
            player.play("- -", false, false, false, false, speed)
            while (player.isPlay()) Thread.sleep(1)
            return (System.nanoTime() - start) / 1_000_000
        }
        val ratio = millis("Slow").toDouble() / millis("Fast")
        // The 2.5 to 3.5 band allows for timing jitter around the expected factor of 3.
        assertTrue("ratio $ratio", ratio in 2.5..3.5)
    }

    @Test
    fun flashServicePlaysAndStopsThroughItsBinder() {
        val player = flashPlayer(Robolectric.buildService(PlayFlashService::class.java).create().get())
        player.play(".x-", true, true, true, false, "Fast")
        assertArrayEquals(intArrayOf(2, 2, 2), signals(player::isPlay))
        assertFalse(torchOn())

        // A new play on the same player with a different speed replaces the finished one, and
        // stop() must end its repeats.
        player.play(".", true, false, false, true, "Medium")
        assertTrue(signals(player::isPlay, 800)[0] >= 2)
        player.stop()
        Thread.sleep(400)
        assertEquals(0, signals({ true }, 300)[0])
    }
}
