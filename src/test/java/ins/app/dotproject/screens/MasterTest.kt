/*
 * Tests how Master handles the cell serial and the hub serial held in HelperVal.scanned_master.
 * The screen checks the hub serial against scanned devices when it resumes. Each hub test sees the
 * advert, sets the serial, and brings the screen back so onResume runs. Accepting the prompt then
 * reads the hub's device list through bindableService, linkUp and answer. The parsed list replaces
 * HelperVal.scanned_ble_tag only when its count matches.
 */
package ins.app.dotproject.screens

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.scan.QrScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

class MasterTest : AppTest() {

    private val prompt = "Do you want to read Device List in Hub BLE ?"

    /**
     * The advert comes first, so the serial is already known when comeBack resumes the screen.
     */
    private fun masterWithHub(sn: String = HUB_SN) = launch(Master::class.java).also {
        see(hub())
        HelperVal.scanned_master = sn
        it.comeBack()
    }

    @Test
    fun cellSerialIsFilteredAndStoredUpperCase() {
        val master = launch(Master::class.java).get()
        master.findViewById<Button>(R.id.selectCell).performClick()
        idle()
        val input = dialogWith("Enter the Cell Serial Number").findViewById<EditText>(com.example.helper.R.id.inputText)!!
        // From "ab12-cd34ef" the hyphen is dropped and the first eight characters are kept,
        // upper-cased, giving "AB12CD34".
        input.setText("ab12-cd34ef")
        press("Enter the Cell Serial Number", DialogInterface.BUTTON_POSITIVE)
        assertEquals("AB12CD34", HelperVal.cell)
        assertEquals("Cell SN : AB12CD34", master.findViewById<TextView>(R.id.cell).text.toString())
    }

    @Test
    fun hubNotScannedOrNotAHubIsRefused() {
        // A serial that no advert has carried is refused, and 600 ms later it is cleared.
        launch(Master::class.java).also { HelperVal.scanned_master = "99999999" }.comeBack()
        assertTrue(shownTexts().contains("This device is not scanned yet"))
        idle(600)
        assertEquals("", HelperVal.scanned_master)

        launch(Master::class.java).also {
            // A hub serial with tag type 33: the device is known but refused as a hub.
            see(advert(HUB_MAC, HUB_SN, "0133$HUB_SN"))
            HelperVal.scanned_master = HUB_SN
        }.comeBack()
        assertTrue(shownTexts().contains("This device is Not a HUB BLE"))
    }

    @Test
    fun hubPromptShowsOnceForANewHub() {
        val master = masterWithHub().get()
        assertEquals("HUB BLE SN : $HUB_SN", master.findViewById<TextView>(R.id.snScanned).text.toString())
        press(prompt, DialogInterface.BUTTON_NEGATIVE)
        master.findViewById<ImageButton>(R.id.next).performClick()
        val tag = follow(master, Tag::class.java).get()
        tag.findViewById<ImageButton>(R.id.back).performClick()
        follow(tag, Master::class.java)
        // The same hub does not prompt again when Master reopens.
        assertTrue(shownTexts().none { it == prompt })
    }

    @Test
    fun hubTagListIsRead() {
        masterWithHub()
        bindableService()
        press(prompt, DialogInterface.BUTTON_POSITIVE)
        linkUp(HUB_MAC)
        assertEquals("39", written())
        answer("B90002" + "0011223301" + "4455667700")
        // Flag 01 maps to installed true and 00 to false.
        assertEquals(listOf("00112233" to true, "44556677" to false), HelperVal.scanned_ble_tag.map { it.sn to it.installed })
        idle(600)
        assertTrue(shownTexts().contains("Device List readed !"))
        // The link is closed once the list is read.
        assertTrue(!Helper.isConnected())
    }

    @Test
    fun hubTagListWithAWrongCountIsRejected() {
        masterWithHub()
        bindableService()
        HelperVal.scanned_ble_tag.add(HelperVal.Companion.TagBLE("", "01020304", "", true, true))
        press(prompt, DialogInterface.BUTTON_POSITIVE)
        linkUp(HUB_MAC)
        // The count says 03, but only two records follow.
        answer("B90003" + "0011223301" + "4455667700")
        idle(600)
        assertTrue(shownTexts().any { it.startsWith("Error during device list reading") })
        // The list from before the read is left as it was.
        assertEquals(listOf("01020304"), HelperVal.scanned_ble_tag.map { it.sn })
    }

    @Test
    fun scannedDevicesAreRememberedAcrossScreens() {
        val master = launch(Master::class.java)
        see(hub(), tag())
        master.pause().stop()
        // Cleared while the screen is stopped; resuming refills it with the hub (type 76) and the
        // tag (type 33).
        Helper.clearScannedDevices()
        master.restart().resume()
        idle()
        assertEquals(setOf(HUB_SN to "76", TAG_SN to "33"), Helper.getScannedDevices().map { it.name to it.type }.toSet())

        master.pause()
        Helper.clearScannedDevices()
        // Launching Tag also refills the cleared list with both devices.
        launch(Tag::class.java)
        assertEquals(2, Helper.getScannedDevices().size)
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val master = launch(Master::class.java).get()
        master.findViewById<ImageButton>(R.id.toQR).performClick()
        assertEquals(QrScan::class.java.name, shadowOf(master).nextStartedActivity.component!!.className)
        // qr_device records which button opened the QR screen: 1 for the hub button, 3 for the
        // cell button.
        assertEquals(1, HelperVal.qr_device)
        master.findViewById<ImageButton>(R.id.toQRCell).performClick()
        assertEquals(QrScan::class.java.name, shadowOf(master).nextStartedActivity.component!!.className)
        assertEquals(3, HelperVal.qr_device)
        // With a hub serial set, verifTag opens ControlTag and finishes Master.
        HelperVal.scanned_master = HUB_SN
        master.findViewById<Button>(R.id.verifTag).performClick()
        assertEquals(ControlTag::class.java.name, shadowOf(master).nextStartedActivity.component!!.className)
        assertTrue(master.isFinishing)
    }
}
