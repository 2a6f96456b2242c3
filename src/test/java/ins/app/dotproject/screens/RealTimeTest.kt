/*
 * Tests RealTime's live view of tags. Of the tags seeded in HelperVal.scanned_ble_tag, only those
 * created with true as the fourth argument are listed at the top. Each tag advert adds or updates
 * one row with the tag's serial and door state, and hub adverts add no row. Tapping a row offers
 * to force the tag's references. Accepting connects to that tag, writes 340000, and reports
 * success after the tag answers B400.
 */
package ins.app.dotproject.screens

import android.content.DialogInterface
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RealTimeTest : AppTest() {

    private val other = "AA:BB:CC:00:00:02"

    private fun realTime(): RealTime {
        HelperVal.scanned_ble_tag.add(TagBLE(TAG_MAC, TAG_SN, "", true, false))
        // Created with false, so this tag stays out of the started list but still gets a row once
        // it advertises.
        HelperVal.scanned_ble_tag.add(TagBLE(other, "55667788", "", false, false))
        return launch(RealTime::class.java).get()
    }

    // Hex character 17 of the payload is "0" for an opened door.
    private fun beacon(door: String, address: String = TAG_MAC, sn: String = TAG_SN) = advert(address, sn, "0133${sn}00001$door")

    /**
     * Builds the row view from the adapter, so it reflects the adapter's current data.
     */
    private fun row(screen: RealTime, position: Int) = screen.findViewById<ListView>(R.id.deviceList).let { list ->
        list.adapter.getView(position, null, list)
    }

    @Test
    fun startedTagsAndTheirDoorsAreShown() {
        val screen = realTime()
        val started = screen.findViewById<LinearLayout>(R.id.tagListView)
        assertEquals(listOf(TAG_SN), (0 until started.childCount).map { (started.getChildAt(it) as TextView).text.toString() })

        see(beacon("0"), hub())
        val list = screen.findViewById<ListView>(R.id.deviceList)
        // The hub advert adds no row.
        assertEquals(1, list.adapter.count)
        assertEquals("Tag SN : $TAG_SN", row(screen, 0).findViewById<TextView>(R.id.textViewName).text.toString())
        assertEquals(R.drawable.door_opened, shadowOf(row(screen, 0).findViewById<ImageView>(R.id.door_icon).drawable).createdFromResId)

        see(beacon("1"), beacon("0", other, "55667788"))
        assertEquals(2, list.adapter.count)
        // The same tag keeps row 0 and shows its new door state; the other tag adds a second row.
        assertEquals(R.drawable.door_closed, shadowOf(row(screen, 0).findViewById<ImageView>(R.id.door_icon).drawable).createdFromResId)
    }

    @Test
    fun tappedTagGetsItsReferencesForced() {
        val screen = realTime()
        see(beacon("0"))
        bindableService()
        val list = screen.findViewById<ListView>(R.id.deviceList)
        list.performItemClick(row(screen, 0), 0, 0)
        press("Do you want to force references initialization ?", DialogInterface.BUTTON_POSITIVE)
        linkUp(TAG_MAC)
        assertEquals("340000", written())
        answer("B400")
        // The result dialog is checked only after 1100 ms of idle, so delayed work has run.
        idle(1100)
        assertTrue(shownTexts().contains("Force References Initialization Finished !"))
    }

    @Test
    fun backOpensTag() {
        val screen = realTime()
        screen.findViewById<android.widget.ImageButton>(R.id.back).performClick()
        assertEquals(Tag::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
