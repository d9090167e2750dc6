/*
 * Turns the main screen's button presses into commands for PlayMorseCodeService and opens the
 * other two screens. Play/pause reads the typed code and the saved options and sends them as
 * extras on a play-pause action. Stop sends a bare cancel action. When flash is enabled and camera
 * permission is missing, the press only asks for permission and starts nothing.
 */
package com.fenvotro.morsecode

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

class MainActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }

    /**
     * The unused View parameter gives the signature that a layout's android:onClick attribute
     * needs; the other three handlers share it.
     */
    fun onPlayPauseClick(view: View)
    {
        // The options are the ones chosen on the settings screen; the defaults match settings.xml.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val isFlashOn = prefs.getBoolean("flash", false)

        // Camera.open fails without the permission, so the play waits for the next press.
        if (isFlashOn && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        {
            // Request code 0 is never checked in this class, because no result callback is
            // handled, so after granting the user presses play again to start.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 0)
            return
        }

        // The text is sent exactly as typed, so the service has to handle any characters that are
        // not dots or dashes.
        val morseCode: EditText = findViewById(R.id.morse_code)
        startService(Intent(this, PlayMorseCodeService::class.java)
            .setAction("MorseCodePlayer-PlayPause")
            .putExtra("morseS", morseCode.text.toString())
            .putExtra("isVibrateOn", prefs.getBoolean("vibration", false))
            .putExtra("isFlashOn", isFlashOn)
            .putExtra("isSoundOn", prefs.getBoolean("sound", true))
            .putExtra("isLoopOn", prefs.getBoolean("loop", false))
            .putExtra("speed", prefs.getString("speed", "Medium")))
    }

    fun onStopClick(view: View)
    {
        // The cancel intent carries no extras; only its action tells it apart from play-pause.
        startService(Intent(this, PlayMorseCodeService::class.java).setAction("MorseCodePlayer-Cancel"))
    }

    fun onInstructionsClick(view: View)
    {
        startActivity(Intent(this, InstructionsActivity::class.java))
    }

    fun onSettingsClick(view: View)
    {
        startActivity(Intent(this, SettingsActivity::class.java))
    }
}
