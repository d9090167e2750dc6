/*
 * Checks the instructions screen with Robolectric. The English, Russian and symbol tables must
 * hold every expected row, and tapping the Russian header or its show/hide word must hide and show
 * that table. The rows only appear after setup, so the constructor waits for them before any test
 * reads a row through row().
 */
package com.fenvotro.morsecode

import android.os.Looper
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InstructionsActivityTest {
    /**
     * setup() drives the activity through create, start and resume before any test reads its
     * views.
     */
    private val activity = Robolectric.buildActivity(InstructionsActivity::class.java).setup().get()

    init {
        val symbols: TableLayout = activity.findViewById(R.id.tableSymbols)
        // The wait is capped at five seconds; if the symbols table is still empty by then, the
        // count assertions fail instead of the test hanging.
        val deadline = System.currentTimeMillis() + 5000
        while (symbols.childCount == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Idling the main looper runs anything posted to it, which lets the rows be added
            // between sleeps.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The texts of a table's row: key, code, then a mnemonic or a second key and code. */
    private fun row(table: Int, index: Int): List<String> {
        val row = activity.findViewById<TableLayout>(table).getChildAt(index) as TableRow
        // Child 0 is skipped and never cast, so the list starts at the key cell and every later
        // child must be a TextView.
        return (1 until row.childCount).map { (row.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun tablesListEveryCode() {
        assertEquals(26, activity.findViewById<TableLayout>(R.id.tableEnglish).childCount)
        // Index 25 is the last of the 26 English rows; the empty fourth text shows that this
        // table's last cell is blank.
        assertEquals(listOf("z", "--••", "ZSA ZSA did it, SHA-KA Zu-lu, ZINC ZOO-keep-er", ""), row(R.id.tableEnglish, 25))
        assertEquals(32, activity.findViewById<TableLayout>(R.id.tableRussian).childCount)
        // Row 5 shows two letters sharing one key cell and one code.
        assertEquals(listOf("ё, е", "•", "есть", ""), row(R.id.tableRussian, 5))
        assertEquals(13, activity.findViewById<TableLayout>(R.id.tableSymbols).childCount)
        // Symbol rows hold two key/code pairs side by side, so "0" and "1" share row 0.
        assertEquals(listOf("0", "-----", "1", "•----"), row(R.id.tableSymbols, 0))
        // The last symbol row has only one pair, so both of its trailing cells are empty.
        assertEquals(listOf("@", "•--•-•", "", ""), row(R.id.tableSymbols, 12))
    }

    @Test
    fun headerAndWordToggleTheirTable() {
        val table = activity.findViewById<TableLayout>(R.id.tableRussian)
        val word = activity.findViewById<TextView>(R.id.show_hide_ru)

        // Clicking the header container hides the table; idling for a second lets delayed
        // main-looper work finish before the checks.
        activity.findViewById<View>(R.id.ll_ru).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, table.visibility)
        assertEquals(activity.getString(R.string.show), word.text.toString())

        // The show/hide word is a second trigger for the same toggle, and it brings back both the
        // table and the hide text.
        word.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, table.visibility)
        assertEquals(activity.getString(R.string.hide), word.text.toString())
    }
}
