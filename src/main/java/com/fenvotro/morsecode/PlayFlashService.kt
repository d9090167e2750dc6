/*
 * Plays a Morse string of dots, dashes and gaps on a background thread as torch flashes, vibration
 * and a 500 Hz tone, in a bound Android service. Clients reach the service through PlayFlashBinder
 * and call play. It picks the timings from the speed label, waits for any earlier play to end,
 * prepares the camera and a static audio track, and then starts the thread that walks the string.
 * stop only clears isPlay. The thread sees this before its next symbol, stops and releases the
 * track, and exits. The camera is opened once and kept across plays until onDestroy releases it.
 */
package com.fenvotro.morsecode

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Binder
import android.os.IBinder
import android.os.Vibrator
import kotlin.math.sin

class PlayFlashService : Service() {
    private val binder = PlayFlashBinder()
    private var camera: Camera? = null
    private lateinit var parameters: Camera.Parameters

    private val sampleRate = 8000 //8kHz
    private val duration = 1 // seconds
    /**
     * One second at 8000 Hz gives 8000 samples. At two bytes per 16-bit sample, generatedSnd holds
     * 16000 bytes.
     */
    private val numSamples = duration * sampleRate
    private val sample = DoubleArray(numSamples)
    private val generatedSnd = ByteArray(2 * numSamples)

    /**
     * Set by play and cleared by stop or by the playback thread at the end of a message. The
     * thread reads it once per symbol, so a change takes effect only between symbols.
     */
    var isPlay = false
        private set


    private lateinit var vibrator: Vibrator
    private lateinit var audioTrack:AudioTrack
    private lateinit var thread: Thread

    private fun playSound() {
        // In MODE_STATIC the buffer size is fixed at creation and the tone is written once. Each
        // play builds a new track, and the playback thread releases it when that play ends.
        audioTrack = AudioTrack(AudioManager.STREAM_MUSIC,
                sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, generatedSnd.size,
                AudioTrack.MODE_STATIC)
        audioTrack.setPlaybackHeadPosition(100)
        audioTrack.write(generatedSnd, 0, generatedSnd.size)
    }

    //звуковые колебания
    private fun genTone() {
        // fill out the array
        (0 until numSamples).forEach {
            // Each sample is a sine at 500 Hz. At 8000 samples per second, one period spans 8000 /
            // 500 = 16 samples.
            sample[it] =
                    sin(2.0 * Math.PI * it / (sampleRate / 500.0))
        }

        // convert to 16 bit pcm sound array
        // assumes the sample buffer is normalised.
        var idx = 0
        sample.forEach {
            // Samples lie in [-1, 1] and are scaled by 32767. For example, 1.0 becomes 32767,
            // which is written low byte first as 0xFF then 0x7F. Masking with 0xff00 keeps bits 8
            // to 15 for negative values too.
            val sh = (Short.MAX_VALUE * it).toInt().toShort().toInt()
            val byt_a = (sh and 0xff).toByte()
            val byt_b = ((sh and 0xff00).ushr(8)).toByte()
            generatedSnd[idx++] = byt_a
            generatedSnd[idx++] = byt_b
        }
    }

    //вспышка и звук
    fun play(morseS: String, vibrate: Boolean, flash: Boolean, sound: Boolean, loop: Boolean, speed: String) {
        val dash: Int
        val dot: Int

        // English and Russian labels are both accepted, and any other label falls back to the
        // medium timing. Each dash lasts three dots.
        when (speed) {
            "Fast", "Быстрая" -> {
                dash = 150
                dot = 50
            }
            "Slow", "Медленная" -> {
                dash = 450
                dot = 150
            }
            "Medium", "Средняя" -> {
                dash = 300
                dot = 100
            }
            else -> {
                dash = 300
                dot = 100
            }
        }
        // A previous play, still on its current symbol after stop(), ends before this one starts,
        // so that only one thread uses audioTrack and the camera.
        if (::thread.isInitialized) {
            stop()
            // Blocks the caller for up to one symbol. At slow speed a dash plus its gap is 450 +
            // 150 = 600 ms.
            thread.join()
        }
        isPlay = true

        // The camera is opened on the first flash play only. Later plays reuse it and start with
        // the torch off.
        if (flash) {
            if (camera == null) {
                camera = Camera.open()
                // The preview needs a target, never shown, for torch mode to take effect.
                camera!!.setPreviewTexture(SurfaceTexture(0))
            }

            parameters = camera!!.parameters
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera!!.parameters = parameters
            camera!!.startPreview()
        }

        if(sound) {
            genTone()
            playSound()
        }

        // The thread captures dot, dash and the flags, so a later play call cannot change the
        // timing of a running play.
        thread = Thread(object : Runnable {
            override fun run() {

                var i = 0
                do {

                    // Once i reaches the end and loop is false, the else branch stops playback, so
                    // morseS[i] is never read past the end. With loop true, i is reset to 0 below
                    // before that can happen. An empty morseS ends at once, loop or not.
                    if (isPlay && morseS.isNotEmpty() && (i < morseS.length || loop)) {
                        if(sound)
                            // Rewinds every symbol to the same offset in the one-second tone. A
                            // dash at slow speed needs 450 ms, or 3600 samples, and ends by sample
                            // 3700 of 8000, so the tone never runs out during a mark.
                            audioTrack.setPlaybackHeadPosition(100)

                        // Characters other than '.', '-', ' ' and '|' are skipped with no delay.
                        when (morseS[i]) {
                            '.' -> {
                                if(sound) audioTrack.play()
                                // The 500 ms vibration outlasts every mark, and the
                                // vibrator.cancel call after the mark cuts it to the mark's
                                // length.
                                if (vibrate) vibrator.vibrate(500)
                                if (flash) {
                                    parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                                    camera!!.parameters = parameters
                                    camera!!.startPreview()
                                } else {
                                    try {
                                        Thread.sleep(10)

                                    } catch (e: InterruptedException) {
                                        e.printStackTrace()
                                    }
                                }


                                try {
                                    Thread.sleep(dot.toLong()) //периодичность
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } //1


                                if(sound) audioTrack.pause()
                                if (flash) {
                                    parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                                    camera!!.parameters = parameters
                                    camera!!.startPreview()
                                }

                                if (vibrate) vibrator.cancel()

                                try {
                                    // Every mark is followed by one dot of silence. At medium
                                    // speed a dot takes 100 + 100 = 200 ms and a dash takes 300 +
                                    // 100 = 400 ms.
                                    Thread.sleep(dot.toLong())
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } //1


                            }

                            '-' -> {
                                if(sound) audioTrack.play()
                                if (vibrate) vibrator.vibrate(500)
                                if (flash) {
                                    parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                                    camera!!.parameters = parameters
                                    camera!!.startPreview()
                                }
                                try {
                                    Thread.sleep(dash.toLong())
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } //3

                                if(sound) audioTrack.pause()
                                if (flash) {
                                    parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                                    camera!!.parameters = parameters
                                    camera!!.startPreview()
                                }
                                if (vibrate) vibrator.cancel()

                                try {
                                    Thread.sleep(dot.toLong())
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } //1

                            }

                            ' ', '|' ->
                                try {
                                    // A word or letter gap waits one dash on top of the dot gap
                                    // already left by the previous mark.
                                    Thread.sleep(dash.toLong()) //3
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                } //3
                        }

                        ++i
                        // When looping, the index wraps to 0 and one extra dash of silence
                        // separates repetitions.
                        if (i == morseS.length && loop) {
                            i = 0
                            try {
                                Thread.sleep(dash.toLong())
                            } //3
                            catch (e: InterruptedException) {
                                e.printStackTrace()
                            }

                        }


                    } else {
                        // This clears isPlay when the message ends, so a stop() call or reaching
                        // the end both lead here and stop and free this play's track before the
                        // thread exits.
                        isPlay = false
                        if(sound) {
                            audioTrack.stop()
                            audioTrack.release()
                        }
                        break
                    }

                } while (true)
            }
        })
        thread.start()
    }

    /**
     * The thread is not interrupted. It finishes its current symbol and then takes the branch that
     * stops and releases the track.
     */
    fun stop() {
        isPlay = false
    }

    override fun onCreate() {
        // The vibrator is fetched here, and any play with vibrate set depends on it.
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the play within its current symbol, then frees the camera that plays reuse.
        stop()
        if (::thread.isInitialized) thread.join()
        // The camera is non-null only if some play used the flash.
        camera?.release()
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Gives clients in the same process direct access to this service instance, so they can call
     * play and stop on it.
     */
    inner class PlayFlashBinder : Binder() {
        val playFlash: PlayFlashService
            get() = this@PlayFlashService
    }
}
