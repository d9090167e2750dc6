/*
 * Checks the main screen with Robolectric, recording every intent the activity fires through the
 * application's shadow. nextStartedService and nextStartedActivity take those intents off in the
 * order they were started, so each click is followed by exactly one read. One test sets options,
 * types a code and clicks all four buttons. The other shows that enabling flash holds back the
 * play intent until camera permission is granted.
 */
package com.fenvotro.morsecode

import android.Manifest
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val app = shadowOf(activity.application)

    /**
     * Each call returns a new editor; commit() writes at once, so the values are saved before the
     * click reads them.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(activity).edit()

    @Test
    fun buttonsDriveThePlayerAndOpenTheScreens() {
        // Only speed and vibration are stored; sound, flash and loop fall back to the activity's
        // defaults of true, false and false.
        prefs().putString("speed", "Fast").putBoolean("vibration", true).commit()
        activity.findViewById<EditText>(R.id.morse_code).setText(".- -...")

        activity.findViewById<View>(R.id.play_pause).performClick()
        val play = app.nextStartedService
        assertEquals(PlayMorseCodeService::class.java.name, play.component!!.className)
        assertEquals("MorseCodePlayer-PlayPause", play.action)
        assertEquals(".- -...", play.getStringExtra("morseS"))
        assertEquals("Fast", play.getStringExtra("speed"))
        assertTrue(play.getBooleanExtra("isVibrateOn", false))
        // Each fallback argument is the opposite of the expected value, so a missing extra fails
        // the check instead of passing by default.
        assertTrue(play.getBooleanExtra("isSoundOn", false))
        assertEquals(false, play.getBooleanExtra("isFlashOn", true))
        assertEquals(false, play.getBooleanExtra("isLoopOn", true))

        activity.findViewById<View>(R.id.stop).performClick()
        assertEquals("MorseCodePlayer-Cancel", app.nextStartedService.action)

        activity.findViewById<View>(R.id.instructions).performClick()
        assertEquals(InstructionsActivity::class.java.name, app.nextStartedActivity.component!!.className)
        activity.findViewById<View>(R.id.open_settings).performClick()
        assertEquals(SettingsActivity::class.java.name, app.nextStartedActivity.component!!.className)
    }

    @Test
    fun flashWaitsForTheCameraPermission() {
        prefs().putBoolean("flash", true).commit()

        activity.findViewById<View>(R.id.play_pause).performClick()
        // Without the permission no service intent is queued at all.
        assertNull(app.nextStartedService)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        // Granting through the shadow makes checkSelfPermission succeed, so the next press goes
        // through to startService.
        app.grantPermissions(Manifest.permission.CAMERA)
        activity.findViewById<View>(R.id.play_pause).performClick()
        // Flash must now arrive as true, confirming that the preference read at the first press is
        // the one sent.
        assertTrue(app.nextStartedService.getBooleanExtra("isFlashOn", false))
    }
}
