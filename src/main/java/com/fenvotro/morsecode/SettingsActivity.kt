/*
 * Shows the preference screen in a fragment and applies the chosen light, dark or system night
 * mode, both on creation and whenever the background preference changes. The Up button behaves
 * like Back.
 */
package com.fenvotro.morsecode

import android.content.SharedPreferences
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

class SettingsActivity : AppCompatActivity()
{
    private lateinit var backgroundListener: SharedPreferences.OnSharedPreferenceChangeListener

    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The night mode is applied before super.onCreate so that the activity is created in the
        // chosen mode.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)

        setBackground(prefs)

        super.onCreate(savedInstanceState)

        // SharedPreferences holds its listeners weakly, so the activity keeps this one; it is
        // never unregistered and reapplies the mode whenever the background preference changes.
        backgroundListener = object : SharedPreferences.OnSharedPreferenceChangeListener
        {
            override fun onSharedPreferenceChanged (pref: SharedPreferences, key: String?)
            {
                if (key == "background")
                {
                    setBackground(pref)
                }
            }
        }
        prefs.registerOnSharedPreferenceChangeListener(backgroundListener)

        setContentView(R.layout.activity_settings)
        supportFragmentManager.beginTransaction().replace(R.id.settings, SettingsFragment()).commit()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun setBackground(prefs: SharedPreferences)
    {
        // An unset preference reads as the system-default string, which falls to the follow-system
        // branch. Values are compared against string resources, so the stored text must match
        // them.
        val background = prefs.getString("background", getString(R.string.system_default))

        if(background == getString(R.string.light))
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        else if (background == getString(R.string.dark))
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        else
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    /**
     * Home acts as Back; true is returned for every item, including unrecognised ones.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        if (item.itemId == android.R.id.home)
        {
            super.onBackPressed()
        }

        return true
    }

    /**
     * Builds the screen from R.xml.settings, whose "background" entry feeds the listener
     * registered above.
     */
    class SettingsFragment : PreferenceFragmentCompat()
    {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?)
        {
            setPreferencesFromResource(R.xml.settings, rootKey)
        }


    }
}
