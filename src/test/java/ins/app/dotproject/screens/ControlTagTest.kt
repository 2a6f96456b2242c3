/*
 * Drives ControlTag against a simulated hub. Each test starts from controlTag, which seeds two
 * expected tags, scans the hub and answers the list read the screen sends on opening. install then
 * adds the clock frame. Every later step follows one pattern: check the frame with written, reply
 * with answer, idle for delayed work, and read the outcome from dialogs, the tag circles or the
 * progress bar.
 */
package ins.app.dotproject.screens

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

class ControlTagTest : AppTest() {

    /**
     * Two records, each an 8-hex-digit serial plus a 2-hex-digit flag: the first ends 01, the
     * second 00.
     */
    private val tags = "0011223301" + "4455667700"

    /** ControlTag as Master's verifTag opens it: the hub scanned, the tag list is read at once. */
    private fun controlTag(): ControlTag {
        // Stores multiTimeout 30 before launch so the screen reads it;
        // beaconWatchTimesOutThenReadsTheList idles 30 000 ms to reach that timeout.
        getPrefs().edit().putInt("multiTimeout", 30).commit()
        HelperVal.scanned_master = HUB_SN
        HelperVal.scanned_ble_tag.add(TagBLE("", "00112233", "", true, false))
        HelperVal.scanned_ble_tag.add(TagBLE("", "44556677", "", true, false))
        bindableService()
        // The scan must be running before see, or the hub advert reaches no callback.
        Helper.scanLeDevice(app, true)
        see(hub())
        val screen = launch(ControlTag::class.java).get()
        // linkUp needs the screen's connection to exist, so it comes after launch.
        linkUp(HUB_MAC)
        // The first frame after the link is the list read.
        assertEquals("39", written())
        answer("B90002$tags")
        idle(600)
        return screen
    }

    private fun getPrefs() = app.getSharedPreferences("savedInstance", Context.MODE_PRIVATE)

    /**
     * One list per row, holding the background colors of the row's children 1 and 2. color!! fails
     * for a GradientDrawable built from a gradient rather than a single color.
     */
    private fun circles(screen: ControlTag) = screen.findViewById<LinearLayout>(R.id.tagListView).let { list ->
        (0 until list.childCount).map { row ->
            (1..2).map { ((list.getChildAt(row) as LinearLayout).getChildAt(it).background as GradientDrawable).color!!.defaultColor }
        }
    }

    /** The hub's advert, a second apart, during the watch: a 14-byte payload whose bytes 12-13 count the tags it hears. */
    private fun hubHears(count: Int) {
        idle(1000)
        see(advert(HUB_MAC, HUB_SN, "0176$HUB_SN" + "000000000000" + "%04X".format(count)))
    }

    @Test
    fun tagListIsReadOnResume() {
        val screen = controlTag()
        val green = ContextCompat.getColor(screen, com.example.helper.R.color.olyntech_green)
        val red = ContextCompat.getColor(screen, com.example.helper.R.color.red)
        // Follows from the answer in controlTag: both circles are green for the tag flagged 01,
        // and the second circle is red for the tag flagged 00.
        assertEquals(listOf(listOf(green, green), listOf(green, red)), circles(screen))
    }

    /** Install: the hub is connected again and gets the clock, then starts the installation. */
    private fun install(): ControlTag = controlTag().also { screen ->
        screen.findViewById<Button>(R.id.install).performClick()
        idle(1000)
        linkUp(HUB_MAC)
        // 11 followed by four bytes, matched by pattern because the value comes from the clock.
        assertTrue(written().matches(Regex("11[0-9A-F]{8}")))
        answer("9100")
    }

    @Test
    fun tagsAreInstalledThenChecked() {
        val screen = install()
        assertEquals("17", written())
        answer("970000")
        answer("970100")
        // Each answer releases the next frame: 17 first, then 03011E0D after both 97 answers, then
        // 3A0002 with the two serials in scanned_ble_tag's order.
        assertEquals("03011E0D", written())
        answer("83011E0D" + "AABBCCDD")
        assertEquals("3A0002" + "00112233" + "44556677", written())
        answer("BA00")
        idle(600)
        val progress = screen.findViewById<ProgressBar>(R.id.progressBar)
        hubHears(1)
        // The bar follows the count in the hub's advert.
        assertEquals(1, progress.progress)
        hubHears(2)
        hubHears(2) // the hub keeps advertising; the next advert ends the watch
        // Ending the watch leads to a new link and list read; with both flags now 01, the run
        // reports success.
        press("All devices found", DialogInterface.BUTTON_POSITIVE)
        linkUp(HUB_MAC)
        assertEquals("39", written())
        answer("B90002" + "0011223301" + "4455667701")
        idle(600)
        assertTrue(shownTexts().contains("Installation and Control Finished !"))
    }

    @Test
    fun installErrorStatusEndsInItsWarning() {
        val screen = install()
        // A 97 answer with a third byte; the warning quotes the whole answer.
        answer("9700FE")
        idle(600)
        assertTrue(shownTexts().contains("Installation already running or stopped : 9700FE"))
        assertTrue(shownTexts().contains("Error during installation"))

        // A new installation that goes through reaches the beacon watch.
        screen.findViewById<Button>(R.id.install).performClick()
        idle(1000)
        linkUp(HUB_MAC)
        answer("9100")
        // This time a single 970100 answer is enough to move on to the next frame.
        answer("970100")
        answer("83011E0D" + "AABBCCDD")
        answer("BA00")
        idle(600)
        // The visible progress layout shows that the beacon watch started.
        assertEquals(android.view.View.VISIBLE, screen.findViewById<LinearLayout>(R.id.progressBarLayout).visibility)
    }

    @Test
    fun beaconWatchTimesOutThenReadsTheList() {
        val screen = controlTag()
        // Starts the watch without an installation.
        screen.findViewById<Button>(R.id.beaconWatching).performClick()
        idle()
        hubHears(1)
        idle(30_000)
        // One of two tags was heard when time ran out; confirming reads the list again over a new
        // link.
        press("Timeout : 1/2 devices found", DialogInterface.BUTTON_POSITIVE)
        linkUp(HUB_MAC)
        assertEquals("39", written())
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val screen = controlTag()
        screen.findViewById<ImageView>(R.id.settings).performClick()
        assertEquals(ScanSettings::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<Button>(R.id.quit).performClick()
        // Settings leaves ControlTag open; quit starts Master and finishes ControlTag.
        assertEquals(Master::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }
}
