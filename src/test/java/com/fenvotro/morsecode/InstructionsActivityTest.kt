package com.fenvotro.morsecode

import android.os.Looper
import android.widget.TableLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstructionsActivityTest {
    private fun openLoaded(): InstructionsActivity {
        val activity = Robolectric.buildActivity(InstructionsActivity::class.java).setup().get()
        val symbols: TableLayout = activity.findViewById(R.id.tableSymbols)
        val deadline = System.currentTimeMillis() + 5000
        while (symbols.childCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return activity
    }

    @Test
    fun tablesFillAfterLoad() {
        val activity = openLoaded()
        assertEquals(26, activity.findViewById<TableLayout>(R.id.tableEnglish).childCount)
        assertEquals(32, activity.findViewById<TableLayout>(R.id.tableRussian).childCount)
    }
}
