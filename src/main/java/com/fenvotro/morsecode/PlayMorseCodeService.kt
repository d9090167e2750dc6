/*
 * Plays a Morse string as a 600 Hz tone, vibration and camera torch on a background thread, within
 * a bindable service. play() picks element lengths from a speed name, waits out any earlier
 * thread, opens the camera once and builds a one-second static AudioTrack. The thread then steps
 * through the characters, checking the shared isPlay flag before each one. stop() clears that
 * flag, cancels notification 100 and turns the torch off. The thread calls stop() itself when it
 * leaves its loop, and onStartCommand maps cancel and play-pause intents onto these calls.
 */
package com.fenvotro.morsecode

import android.app.NotificationManager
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

class PlayMorseCodeService : Service()
{
    /**
     * Handed to bound clients, which reach play(), stop() and isPlay() through it.
     */
    private val binder = PlayMorseCodeBinder()

    /**
     * Set by play() and cleared by stop() and by the thread's own exit; the playback thread reads
     * it before each symbol to decide whether to go on.
     */
    private var isPlay : Boolean = false
    fun isPlay() : Boolean = isPlay

    private lateinit var vibrator : Vibrator // Вибрация
    private var camera : Camera? = null // Вспышка
    private lateinit var parameters: Camera.Parameters
    private lateinit var audioTrack: AudioTrack // Звук

    private lateinit var thread : Thread

    inner class PlayMorseCodeBinder : Binder()
    {
        fun getPlayMorseCode() : PlayMorseCodeService = this@PlayMorseCodeService
    }

    /**
     * 8000 samples per second for 1 second gives 8000 samples, and generatedSnd holds 2 bytes per
     * 16-bit sample, so 16000 bytes.
     */
    private val sampleRate = 8000
    private val duration = 1
    private val numSamples = duration * sampleRate

    private val sample = DoubleArray(numSamples)
    private val generatedSnd = ByteArray(2 * numSamples)

    private fun playSound()
    {
        // In static mode the track holds the whole one-second buffer once, and each element
        // replays it from the playback head instead of streaming new data.
        audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, generatedSnd.size, AudioTrack.MODE_STATIC)
        audioTrack.playbackHeadPosition = 100
        audioTrack.write(generatedSnd, 0, generatedSnd.size)
    }

    private fun genTone()
    {
        for (i in sample.indices)
        {
            // The period is sampleRate / 600.0, about 13.33 samples, so the tone is 600 Hz; for
            // example, i = 0 gives 0.
            sample[i] = sin(2 * Math.PI * i / (sampleRate / 600.0))
        }

        var idx = 0
        for (dVal in sample)
        {
            // Scaling by 32657 keeps ±1.0 within the Short range of ±32767; for example, 0.5
            // becomes 16328 = 0x3FC8, stored as bytes 0xC8 and then 0x3F.
            val sh = (dVal * 32657).toInt().toShort()
            // in 16 bit wav PCM, first byte is the low order byte
            generatedSnd[idx++] = (sh.toInt() and 0x00ff).toByte()
            // Masking the sign-extended Int with 0xff00 still yields the correct high byte for
            // negative samples.
            generatedSnd[idx++] = ((sh.toInt() and 0xff00) ushr 8).toByte()
        }
    }

    fun play(morseS: String, isVibrateOn: Boolean, isFlashOn : Boolean, isSoundOn : Boolean, isLoopOn: Boolean, speed : String)
    {
        val dash: Int
        val dot: Int
        // dash is the dash and gap length, dot the dot and inter-element length, both in ms; dash
        // is always three times dot, for example 300 and 100 at normal speed. Any unrecognised
        // speed string falls to normal.
        when (speed) {
            "Fast",   "Быстрая"   -> { dash = 150; dot = 50  }
            "Slow",   "Медленная" -> { dash = 450; dot = 150 }
            else -> { dash = 300; dot = 100 }
        }

        // A previous play, still on its current symbol after stop(), ends before this one starts,
        // so that only one thread uses audioTrack and the camera.
        if (::thread.isInitialized)
        {
            stop()
            thread.join()
        }

        isPlay = true

        // startPreview needs a preview target, and an unattached texture serves because nothing is
        // shown.
        val dummyTexture = SurfaceTexture(0)

        // The camera is opened once and reused by later plays; parameters is assigned only here,
        // so it is initialised whenever camera is non-null, which stop() relies on.
        if(isFlashOn && camera == null)
        {
            camera = Camera.open()
            parameters = camera!!.parameters
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera!!.parameters = parameters
            camera!!.setPreviewTexture(dummyTexture)
            camera!!.startPreview()
        }

        if(isSoundOn)
        {
            // The tone buffer is refilled and a new track is built for each play, and the thread
            // releases that track when it ends.
            genTone()
            playSound()
        }

        thread = Thread(object: Runnable
        {
            override fun run()
            {
                // Repeats the message while loop mode is on and playback has not been stopped; the
                // non-empty check keeps an empty message in loop mode from cycling without end.
                do
                {
                    var i = 0
                    while (i < morseS.length)
                    {
                        // A stop takes effect only at a symbol boundary, so at most the current
                        // element and its gap still play out.
                        if(isPlay())
                        {
                            if(isSoundOn)
                            {
                                // Rewinding before each element restarts the one-second tone;
                                // otherwise play and pause would resume where the last element
                                // ended, and the buffer would run out after about a second of
                                // total on-time.
                                audioTrack.playbackHeadPosition = 100
                            }

                            when (morseS[i])
                            {
                                '.' ->
                                {
                                    if(isSoundOn)
                                    {
                                        audioTrack.play() // Play sound
                                    }

                                    if(isVibrateOn)
                                    {
                                        // Each buzz is cut short by cancel() after the element's
                                        // on-time; 500 ms covers the longest dash, 450 ms at slow
                                        // speed.
                                        vibrator.vibrate(500) // Play vibrate
                                    }

                                    if(isFlashOn)
                                    {
                                        parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH // Play flash
                                        camera!!.parameters = parameters
                                        camera!!.startPreview()
                                    }
                                    else
                                    {
                                        // Without a flash this adds 10 ms to a dot, so its on-time
                                        // is dot + 10 rather than dot.
                                        try { Thread.sleep(10) }
                                        catch (e: InterruptedException) { e.printStackTrace() }
                                    }

                                    // The on-time is followed by an off-time of one dot, the gap
                                    // between elements; at normal speed a dot without flash spans
                                    // 110 + 100 ms.
                                    try { Thread.sleep(dot.toLong()) }
                                    catch (e: InterruptedException) { e.printStackTrace() }

                                    if(isSoundOn)
                                    {
                                        audioTrack.pause() // Pause sound
                                    }

                                    if(isFlashOn)
                                    {
                                        parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF // Pause flash
                                        camera!!.parameters = parameters
                                        camera!!.startPreview()
                                    }

                                    if(isVibrateOn)
                                    {
                                        vibrator.cancel() // Pause vibrate
                                    }

                                    try { Thread.sleep(dot.toLong()) }
                                    catch (e: InterruptedException) { e.printStackTrace() }
                                }

                                '-' ->
                                {
                                    if(isSoundOn)
                                    {
                                        audioTrack.play()
                                    }

                                    if(isVibrateOn)
                                    {
                                        vibrator.vibrate(500)
                                    }

                                    if(isFlashOn)
                                    {
                                        parameters.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                                        camera!!.parameters = parameters
                                        camera!!.startPreview()
                                    }

                                    // A dash is on for the dash length and then off for one dot;
                                    // at normal speed that is 300 + 100 ms.
                                    try { Thread.sleep(dash.toLong()) }
                                    catch (e: InterruptedException) { e.printStackTrace() }

                                    if(isSoundOn)
                                    {
                                        audioTrack.pause()
                                    }

                                    if(isFlashOn)
                                    {
                                        parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
                                        camera!!.parameters = parameters
                                        camera!!.startPreview()
                                    }
                                    if(isVibrateOn)
                                    {
                                        vibrator.cancel()
                                    }

                                    try { Thread.sleep(dot.toLong()) }
                                    catch (e: InterruptedException) { e.printStackTrace() }
                                }
                                ' ', '|' ->
                                {
                                    // This adds to the trailing dot gap of the element before it;
                                    // at normal speed, a space after a dash gives 100 + 300 = 400
                                    // ms of silence. Characters other than '.', '-', ' ' and '|'
                                    // are skipped with no delay.
                                    try { Thread.sleep(dash.toLong()) }
                                    catch (e: InterruptedException) { e.printStackTrace() }
                                }
                                else ->
                                {

                                }
                            }

                            // In loop mode an extra dash pause separates the end of the message
                            // from its next repetition.
                            if (i == morseS.length - 1 && isLoopOn)
                            {
                                try { Thread.sleep(dash.toLong()) }
                                catch (e: InterruptedException) { e.printStackTrace() }
                            }
                            i++
                        }
                        else
                        {
                            break
                        }
                    }
                } while (isLoopOn && isPlay() && morseS.isNotEmpty())

                // Reached on both natural end and interruption; stop() below cancels the
                // notification and turns the torch off. Each play makes its own track, freed here.
                isPlay = false

                // The track exists only when sound was on for this play.
                if(isSoundOn)
                {
                    audioTrack.stop()
                    audioTrack.release()
                }

                stop()
            }
        })

        thread.start()
    }
    /**
     * Callable from the binder, from onStartCommand, and from the playback thread itself when it
     * finishes. The camera is left open with the torch off, until onDestroy releases it.
     */
    fun stop()
    {
        // Cancels notification 100 before clearing the flag; calling this more than once has no
        // further effect beyond repeating the same steps.
        val mNotificationManager = applicationContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mNotificationManager.cancel(100)

        isPlay = false

        // A null camera means no play has used the flash, so there is no torch to switch off.
        if(camera != null)
        {
            parameters.flashMode = Camera.Parameters.FLASH_MODE_OFF
            camera!!.parameters = parameters
            camera!!.startPreview()
        }
    }

    override fun onCreate()
    {
        // The vibrator is fetched here, before any play can run, because the lateinit field is
        // read by the playback thread.
        vibrator = this.getSystemService(VIBRATOR_SERVICE) as Vibrator
    }

    override fun onBind(intent: Intent) : IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) : Int
    {
        when
        {
            // A sticky restart delivers a null intent, which matches neither action.
            intent?.action == "MorseCodePlayer-Cancel" ->
            {
                stop()
                stopSelf()

                val mNotificationManager = applicationContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                mNotificationManager.cancel(100)
            }
            intent?.action == "MorseCodePlayer-PlayPause" ->
            {
                // The same action toggles playback: it stops a running play or starts a new one
                // from the intent's extras.
                if(isPlay)
                {
                    stop()
                }
                else
                {
                    // The morseS and speed extras must be present, because !! throws if either is
                    // missing; the boolean extras default to false.
                    val morseS = intent.getStringExtra("morseS")!!
                    val isVibrateOn = intent.getBooleanExtra("isVibrateOn", false)
                    val isFlashOn = intent.getBooleanExtra("isFlashOn", false)
                    val isSoundOn = intent.getBooleanExtra("isSoundOn", false)
                    val isLoopOn = intent.getBooleanExtra("isLoopOn", false)
                    val speed = intent.getStringExtra("speed")!!


                    play(morseS, isVibrateOn, isFlashOn, isSoundOn, isLoopOn, speed)
                }
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY
    }
    override fun onDestroy()
    {
        super.onDestroy()
        // Ends the play within its current symbol, then frees the camera that plays reuse.
        stop()
        if (::thread.isInitialized) thread.join()
        camera?.release()
    }
}
