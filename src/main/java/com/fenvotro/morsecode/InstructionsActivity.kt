/*
 * Shows an instructions screen with three collapsible tables: English letters with Morse code and
 * mnemonics, Russian letters with code and mnemonics, and digits and punctuation shown two per
 * row. onCreate fills five insertion-ordered maps and shows a spinner that cannot be cancelled. It
 * then starts a task that only sleeps briefly; its onPostExecute dismisses the spinner and calls
 * loadData, which adds every row through putToTable. mTableLayout is shared state: putToTable
 * appends to whatever table it points at, so loadData and onExpandClick reassign it before each
 * use. onExpandClick opens or closes a table by animating its height.
 */
package com.fenvotro.morsecode

import android.app.ProgressDialog
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TableRow.LayoutParams
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class InstructionsActivity : AppCompatActivity() {
    /**
     * The table that putToTable appends rows to and that onExpandClick toggles; it is reassigned
     * before each use rather than fixed.
     */
    private var mTableLayout: TableLayout? = null
    private lateinit var mProgressDialog: ProgressDialog
    /**
     * LinkedHashMap keeps insertion order, and that order is the order rows appear on screen. en
     * and ru must share every key with enMnemonic and ruMnemonic, because loadData calls getValue,
     * which throws NoSuchElementException for a missing key.
     */
    private lateinit var en: LinkedHashMap<String, String>
    private lateinit var ru: LinkedHashMap<String, String>
    private lateinit var symbols: LinkedHashMap<String, String>
    private lateinit var ruMnemonic: LinkedHashMap<String, String>
    private lateinit var enMnemonic: LinkedHashMap<String, String>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_instructions)
        val instructions: TextView = findViewById(R.id.instructions_text)
        instructions.text = Html.fromHtml(getString(R.string.instructions_text))
        // The lateinit maps must be filled here, before startLoadData leads to loadData reading
        // them.
        initData()
        mProgressDialog = ProgressDialog(this)
        mTableLayout = findViewById(R.id.tableEnglish)
        // Only the English table gets stretched columns in this method.
        mTableLayout!!.isStretchAllColumns = true
        startLoadData()
    }

    private fun initData() {
        ru = LinkedHashMap<String, String>()
        en = LinkedHashMap<String, String>()
        symbols = LinkedHashMap<String, String>()
        ruMnemonic = LinkedHashMap<String, String>()
        enMnemonic = LinkedHashMap<String, String>()
        //ENGLISH
        en["a"] = "•-"
        en["b"] = "-•••"
        en["c"] = "-•-•"
        en["d"] = "-••"
        en["e"] = "•"
        en["f"] = "••-•"
        en["g"] = "--•"
        en["h"] = "••••"
        en["i"] = "••"
        en["j"] = "•---"
        en["k"] = "-•-"
        en["l"] = "•-••"
        en["m"] = "--"
        en["n"] = "-•"
        en["o"] = "---"
        en["p"] = "•--•"
        en["q"] = "--•-"
        en["r"] = "•-•"
        en["s"] = "•••"
        en["t"] = "-"
        en["u"] = "••-"
        en["v"] = "•••-"
        en["w"] = "•--"
        en["x"] = "-••-"
        en["y"] = "-•--"
        en["z"] = "--••"

        //Russian
        ru["а"] = "•-"
        ru["б"] = "-•••"
        ru["в"] = "•--"
        ru["г"] = "--•"
        ru["д"] = "-••"
        // Two letters share one row under a combined key; ruMnemonic uses the identical string so
        // the lookup in loadData succeeds.
        ru["ё, е"] = "•"
        ru["ж"] = "•••-"
        ru["з"] = "--••"
        ru["и"] = "••"
        ru["й"] = "•---"
        ru["к"] = "-•-"
        ru["л"] = "•-••"
        ru["м"] = "--"
        ru["н"] = "-•"
        // Rows follow insertion order, so the Russian table lists п before о.
        ru["п"] = "•--•"
        ru["о"] = "---"
        ru["р"] = "•-•"
        ru["с"] = "•••"
        ru["т"] = "-"
        ru["у"] = "••-"
        ru["ф"] = "••-•"
        ru["х"] = "••••"
        ru["ц"] = "-•-•"
        ru["ч"] = "---•"
        ru["ш"] = "----"
        ru["щ"] = "--•-"
        ru["ъ"] = "--•--"
        ru["ы"] = "-•--"
        ru["ь"] = "-••-"
        ru["э"] = "••-••"
        ru["ю"] = "••--"
        ru["я"] = "•-•-"

        //Symbols
        symbols["0"] = "-----"
        symbols["1"] = "•----"
        symbols["2"] = "••---"
        symbols["3"] = "•••--"
        symbols["4"] = "••••-"
        symbols["5"] = "•••••"
        symbols["6"] = "-••••"
        symbols["7"] = "--•••"
        symbols["8"] = "---••"
        symbols["9"] = "----•"
        symbols["."] = "•-•-•-"
        symbols[","] = "--••--"
        symbols["?"] = "••--••"
        symbols["'"] = "•----•"
        symbols["!"] = "-•-•--"
        symbols["/"] = "-••-•"
        symbols["&"] = "•-•••"
        symbols[":"] = "---•••"
        symbols[";"] = "-•-•-•"
        symbols["="] = "-•••-"
        symbols["+"] = "•-•-•"
        symbols["-"] = "-••••-"
        symbols["_"] = "••--•-"
        symbols["\""] = "•-••-•"
        symbols["@"] = "•--•-•"

        //ENGLISH
        enMnemonic["a"] = "al-FA, al-THOUGH, a-GAIN, a-JAR, a-PART"
        enMnemonic["b"] = "BE a good boy, BOB is the man, BOOT to the head"
        enMnemonic["c"] = "CO-ca CO-la, COC-a COL-a, CHAR-lie's AN-gels, COOK-ie CLICK-er, CHAR-lie CHAR-lie"
        enMnemonic["d"] = "DOG (dad) did it, DOCK work-er, DAN-ger-ous, DRAC-u-la"
        enMnemonic["e"] = "eh?, hey!"
        enMnemonic["f"] = "Freddie FOX-trot, fetch a FIRE man, fe-ne-STRA-tion, Fi-tti-PAL-di, did i FAIL it?, get a HAIR-cut, for the FAIR-est, did she LIKE it, did it HURT you"
        enMnemonic["g"] = "GREAT GATS-by, GOO-GLE ad, HOLE IN one!, GOO-GOL-plex (a 1 with a googol zeros), GOOD GRAV-y, GOD LOVES it"
        enMnemonic["h"] = "hip-pi-ty hop, hitting the hip, Hol-i-day Inn"
        enMnemonic["i"] = "did it, dig-it, Bom-bay (India), Keke, i-bid"
        enMnemonic["j"] =
            "in JAWS JAWS JAWS, the JU-LIE JAY, he's J JONAH JAMESON, where-FORE ART THOU?, I WANT YOU, JONES"
        enMnemonic["k"] = "KAN-dy KID (candy kid), KICK the CAN, POUND for POUND, KAN-ga-ROO"
        enMnemonic["l"] =
            "a LIGHT is lit, to 'ELL with it!, he LOST his lid, Li-MA Pe-ru, li-BRA-ri-an, li-NO-le-um, a LA-dy bug, Los AN-ge-les"
        enMnemonic["m"] = "MMMM-MMMM, MA-MA, LIKE MIKE, MORE MILK!"
        enMnemonic["n"] = "NI-gel, NA-vy, NA-zi, NOO-gie, AU-tumn, NU-dist"
        enMnemonic["o"] = "O-RE-O, ONE OF US, HO HO HO, SUN-NY DAY, OH! MY! GOD!"
        enMnemonic["p"] = "a PIZ-ZA pie, pa-RADE PA-nel, of DOC-TOR good, did POP POP it, a POO-PY smell"
        enMnemonic["q"] =
            "PAY-DAY to-DAY, QUEUE OV-er HERE, HERE COMES the BRIDE (queen), QUEEN’s WED-ding DAY GOD SAVE the QUEEN, QUEEN NEEDS a STEED"
        enMnemonic["r"] = "ro-TA-tion, re-FLEC-tor, ro-MER-o, a RABB-it, Br'er RABB-it"
        enMnemonic["s"] = "sí-sí-sí, sk-sk-sk, Ne-va-da"
        enMnemonic["t"] = "THRUST, TALL"
        enMnemonic["u"] = "gid-dy UP, u-ni-FORM, un-der-NEATH un-der WHERE?!, kiss a EWE"
        enMnemonic["v"] = "Beet-ho-ven's FIFTH (V'th) vic-tor-y VEE, vee-vee-vee VA"
        enMnemonic["w"] = "the WORLD WAR, with WHITE WHALE, mo WA WA"
        enMnemonic["x"] = "X marks the SPOT, CROSS at the DOOR, ON-ly the BONES, EX-tra ex-PENSE"
        enMnemonic["y"] = "WHY did I DIE?, JACK and CO-KE, ON a PO-NY, YEL-low YO-YO, YOU'RE a COOL DUDE"
        enMnemonic["z"] = "ZSA ZSA did it, SHA-KA Zu-lu, ZINC ZOO-keep-er"

        //RUSSIAN
        ruMnemonic["а"]="ай-даа, ай-ваа"
        ruMnemonic["б"]="баа-ки-те-кут, беей-ба-ра-бан"
        ruMnemonic["в"]="ви-даа-лаа, вол-чаа-таа"
        ruMnemonic["г"]="гаа-раа-жи, гаа-гаа-рин"
        ruMnemonic["д"]="доо-ми-ки, даай-ку-рить"
        ruMnemonic["ё, е"]="есть"
        ruMnemonic["ж"]="же-ле-зис-тоо"
        ruMnemonic["з"]="заа-каа-ти-ки"
        ruMnemonic["и"]="и-ди, ишь-ты"
        ruMnemonic["й"]="йес-наа-паа-раа, йош-каа-роо-лаа"
        ruMnemonic["к"]="каак-же-таак, каак-де-лаа"
        ruMnemonic["л"]="лу-наа-ти-ки"
        ruMnemonic["м"]="маа-маа"
        ruMnemonic["н"]="ноо-мер, наа-те"
        ruMnemonic["о"]="оо-коо-лоо"
        ruMnemonic["п"]="пи-лаа-поо-ёт"
        ruMnemonic["р"]="ре-шаа-ет, ру-каа-ми"
        ruMnemonic["с"]="си-ни-е, си-не-е, са-мо-лёт"
        ruMnemonic["т"]="таак, таам"
        ruMnemonic["у"]="у-нес-лоо, у-бе-гуу"
        ruMnemonic["ф"]="фи-ли-моон-чик"
        ruMnemonic["х"]="хи-ми-чи-те"
        ruMnemonic["ц"]="цаа-пли-наа-ши, цаа-пли-цаа-пли"
        ruMnemonic["ч"]="чаа-шаа-тоо-нет, чее-лоо-вее-чек"
        ruMnemonic["ш"]="шаа-роо-ваа-рыы, шуу-раа-доо-маа"
        ruMnemonic["щ"]="щаа-ваам-не-шаа, щуу-каа-жи-ваа"
        ruMnemonic["ъ"]="твёёр-дыый-не-мяяг-киий"
        ruMnemonic["ы"]="ыы-не-наа-доо"
        ruMnemonic["ь"]="тоо-мяг-кий-знаак, знаак-мяг-кий-знаак"
        ruMnemonic["э"]="э-ле-роо-ни-ки, э-ле-ктроо-ни-ка"
        ruMnemonic["ю"]="ю-ли-аа-наа"
        ruMnemonic["я"]="я-маал-я-маал"
    }

    /**
     * The Up button pops back; every item, handled or not, returns true, so none reaches the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return true
    }

    private fun startLoadData() {
        // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
        mProgressDialog.setCancelable(false)
        mProgressDialog.setMessage("Fetching Invoices..")
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        mProgressDialog.show()
        //Begin the AsyncTask execution
        LoadDataTask().execute(0)
    }

    /**
     * Declared inner so its callbacks can reach the activity's dialog and loadData. The result
     * string from doInBackground is passed to onPostExecute, which ignores it.
     */
    inner class LoadDataTask : AsyncTask<Int?, Int?, String>() {
        override fun onPreExecute() {
        }

        override fun doInBackground(vararg params: Int?): String {
            try {
                // A 100 ms pause; if interrupted, the trace is printed and the task still returns
                // normally, so the tables are built either way.
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return "Task Completed."
        }

        override fun onPostExecute(result: String) {
            // Dismissing first and then building the rows on the main thread means the spinner is
            // gone before the tables fill.
            mProgressDialog.dismiss()
            loadData()
        }
    }

    /**
     * Picks the button and table by the clicked view's id: English header or button, Russian
     * header or button, and any other id falls to the symbols pair. The label changes at once
     * while the 500 ms animation runs.
     */
    fun onExpandClick(view: View) {
        val showHideBtn: TextView
        when (view.id) {
            R.id.show_hide_en, R.id.ll_en -> {
                showHideBtn = findViewById(R.id.show_hide_en)
                mTableLayout = findViewById(R.id.tableEnglish)
            }
            R.id.show_hide_ru, R.id.ll_ru -> {
                showHideBtn = findViewById(R.id.show_hide_ru)
                mTableLayout = findViewById(R.id.tableRussian)
            }
            else -> {
                showHideBtn = findViewById(R.id.show_hide_symbols)
                mTableLayout = findViewById(R.id.tableSymbols)
            }
        }
        // A table that is VISIBLE is collapsed; GONE or INVISIBLE ones are expanded.
        if (mTableLayout!!.visibility == View.VISIBLE) {
            collapse(mTableLayout!!)
            showHideBtn.text = getString(R.string.show)
        } else {
            expand(mTableLayout!!)
            showHideBtn.text = getString(R.string.hide)
        }
    }

    /**
     * Measuring at the parent's inner width with an UNSPECIFIED height gives the full content
     * height as targetHeight. If the view is already shown it is collapsed instead; isShown is
     * also false when an ancestor is hidden.
     */
    private fun expand(v: View) {
        // Measured at the width inside its parent and with no height limit, to find its full height
        val parent = v.parent as View
        v.measure(View.MeasureSpec.makeMeasureSpec(parent.width - parent.paddingLeft - parent.paddingRight, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val targetHeight = v.measuredHeight
        if (v.isShown) {
            collapse(v)
        } else {
            // Height is set to 0 before making it VISIBLE so the first frame does not draw the
            // table at full size.
            v.layoutParams.height = 0
            v.visibility = View.VISIBLE
            val animation: Animation = object : Animation() {
                override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                    // The height grows linearly, for example targetHeight 800 gives 200 at
                    // interpolatedTime 0.25. At 1 it switches to WRAP_CONTENT so the table is not
                    // held at a fixed pixel height afterwards.
                    v.layoutParams.height =
                        if (interpolatedTime == 1f) ViewGroup.LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }

                // Returning true tells the framework the animation changes the view's bounds, so
                // layout follows each frame.
                override fun willChangeBounds(): Boolean {
                    return true
                }
            }

            animation.duration = 500
            v.startAnimation(animation)
        }
    }

    private fun collapse(v: View) {
        // Starts from the height of the last measure pass and shrinks linearly, for example 600 at
        // 0.5 gives 300. At the end the view becomes GONE rather than staying at height 0, and
        // expand later resets the height to 0 itself.
        val initialHeight = v.measuredHeight
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                if (interpolatedTime == 1f) {
                    v.visibility = View.GONE
                } else {
                    v.layoutParams.height = initialHeight - (initialHeight * interpolatedTime).toInt()
                    v.requestLayout()
                }
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        animation.duration = 500
        v.startAnimation(animation)
    }

    /**
     * Each call only appends rows, so the tables grow again if it runs twice. count is passed as
     * the row id.
     */
    fun loadData() {

        mTableLayout = findViewById(R.id.tableEnglish)
        // k and v hold the left symbol of a pair until its partner arrives on the next iteration.
        var k:String = ""
        var v:String =""
        var count = 0
        for ((key, value) in en){
            // The mnemonic goes into the third text column with an empty fourth, so putToTable
            // leaves it at the smaller 20 sp size.
            putToTable(count, key, value, enMnemonic.getValue(key),"")
            count++
        }

        mTableLayout = findViewById(R.id.tableRussian)
        count = 0
        for ((key, value) in ru){
            putToTable(count, key, value, ruMnemonic.getValue(key),"")
            count++
        }

        // Symbols are shown two per row
        mTableLayout = findViewById(R.id.tableSymbols)
        count = 0
        for ((k2, v2) in symbols){
            if(count%2 == 0){
                k = k2
                v = v2
            }else{
                // Each odd count closes a pair, so row index is count/2-1: the pair at counts 0
                // and 1 gets index -1, counts 2 and 3 get index 0. With an odd number of symbols
                // the last one is held in k and v and gets a row of its own below.
                putToTable(count/2-1, k, v, k2, v2)
            }
            count++
        }
        // The symbols map has 25 entries, so count ends at 25. The pairs produce ids -1 through
        // 10, and "@" gets a row of its own with id 25/2-1 = 11.
        if (count % 2 == 1) putToTable(count/2-1, k, v, "", "")
    }



    /**
     * Builds one row of five TextViews: an empty tv3 first, then key, value in bold, key2, and
     * value2 in bold. The row is added to the current mTableLayout, so callers must set that field
     * first.
     */
    private fun putToTable(index: Int, key: String, value: String, key2: String, value2: String) {
        val tv1 = TextView(this)
        tv1.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tv1.gravity = Gravity.START
        tv1.setPadding(5, 5, 5, 10)
        val tv3 = TextView(this)
        val tv2 = TextView(this)
        val tv4 = TextView(this)
        val tv5 = TextView(this)
        tv4.layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tv4.setPadding(10, 5, 5, 5)
        tv1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        tv1.setTextColor(resources.getColor(R.color.colorText))
        tv2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        tv2.setTextColor(resources.getColor(R.color.colorText))
        tv2.setTypeface(null, Typeface.BOLD)
        tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        tv4.setTextColor(resources.getColor(R.color.colorText))
        tv5.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
        tv5.setTextColor(resources.getColor(R.color.colorText))
        tv5.setTypeface(null, Typeface.BOLD)
        val tr1 = TableRow(this)
        val trp1 = TableLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT)
        trp1.setMargins(0, 0, 0, 0)
        tr1.setPadding(0, 0,0,0)
        tr1.layoutParams = trp1
        tv1.text = key
        tv2.text = value
        tv4.text = key2
        tv5.text = value2
        // The row id is only a position within its table, so the same ids recur across the three
        // tables.
        tr1.id = index
        tr1.addView(tv3)
        tr1.addView(tv1)
        tr1.addView(tv2)
        tr1.addView(tv4)
        tr1.addView(tv5)

        // A non-empty value2 means a symbol pair, so key2 holds a symbol and gets the 25 sp size
        // of tv1; otherwise key2 holds mnemonic text and keeps 20 sp.
        if (value2 != ""){
            tv4.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f)
        }

        mTableLayout!!.addView(tr1, trp1)
    }
}
