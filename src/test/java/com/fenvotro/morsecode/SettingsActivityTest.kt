/*
 * Checks that the settings screen's background list drives AppCompat's default night mode. Setting
 * the ListPreference value stores it in SharedPreferences, and the activity's listener reacts to
 * that change. Dark maps to MODE_NIGHT_YES, light to MODE_NIGHT_NO, and any other value to
 * following the system.
 */
package com.fenvotro.morsecode

import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @Test
    fun backgroundChoiceSetsNightMode() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat
        // The !! makes the test fail at once if the fragment has no preference under this key.
        val background = fragment.findPreference<ListPreference>("background")!!
        // With nothing stored, the list starts at the system-default choice.
        assertEquals(activity.getString(R.string.system_default), background.value)
        fun choose(value: String) {
            System.gc() // SharedPreferences holds its listeners weakly: the activity's must survive.
            // Setting value saves it, which is what notifies the activity's preference listener.
            background.value = value
        }

        choose(activity.getString(R.string.dark))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        choose(activity.getString(R.string.light))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // A stored value that is neither text follows the system.
        choose("Sepia")
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
    }
}
