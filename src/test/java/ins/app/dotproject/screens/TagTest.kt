/*
 * Exercises the Tag screen: a scanned serial is matched against the BLE adverts seen, kept in
 * HelperVal.scanned_ble_tag and listed, and a tag can be initialized or have its references forced
 * over a BLE link. The helpers build on each other: tagScreenWith feeds adverts and the scanned
 * serial before resuming the screen, and initializeUpToTheLabel and forceReferences carry on from
 * it up to the first frame written. Each test then alternates answer, which replies on the link,
 * with written, which reads the last frame sent, and idles so the delayed dialogs appear.
 */
package ins.app.dotproject.screens

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.scan.QrScan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

class TagTest : AppTest() {

    private val prompt = "Do you want to initialize the tag $TAG_SN ?"

    /**
     * The adverts and scanned_tag are set before comeBack, so the resumed screen finds both when
     * it reads them.
     */
    private fun tagScreenWith(sn: String = TAG_SN, vararg seen: android.bluetooth.le.ScanResult = arrayOf(hub(), tag())) =
        launch(Tag::class.java).also {
            see(*seen)
            HelperVal.scanned_tag = sn
            it.comeBack()
        }

    /**
     * Each row of the list holds the serial in its first TextView.
     */
    private fun listed(tag: Tag) = tag.findViewById<LinearLayout>(R.id.tagListView).let { list ->
        (0 until list.childCount).map { ((list.getChildAt(it) as LinearLayout).getChildAt(0) as TextView).text.toString() }
    }

    @Test
    fun scannedTagIsCheckedThenListed() {
        tagScreenWith("99999999")
        assertTrue(shownTexts().contains("This device is not scanned yet"))
        // After 600 ms the unknown serial is cleared from scanned_tag.
        idle(600)
        assertEquals("", HelperVal.scanned_tag)

        tagScreenWith(HUB_SN)
        // The hub's serial is seen in a scan but is rejected because it is not a tag.
        assertTrue(shownTexts().contains("This device is Not an ACS BLE"))

        val screen = tagScreenWith().get()
        // The known tag is added once.
        assertEquals(listOf(TAG_SN), HelperVal.scanned_ble_tag.map { it.sn })
        assertEquals("Tag SN : $TAG_SN", screen.findViewById<TextView>(R.id.snScanned).text.toString())
        press(prompt, DialogInterface.BUTTON_NEGATIVE)
        // Declining the prompt still leaves the entry started and listed.
        assertTrue(HelperVal.scanned_ble_tag.single().started)
        assertEquals(listOf(TAG_SN), listed(screen))
    }

    private fun initializeUpToTheLabel(vararg seen: android.bluetooth.le.ScanResult = arrayOf(hub(), tag())): Tag {
        // The hub serial is set before launch, so the initialization can later reach the hub.
        HelperVal.scanned_master = HUB_SN
        val screen = tagScreenWith(TAG_SN, *seen).get()
        bindableService()
        press(prompt, DialogInterface.BUTTON_POSITIVE)
        linkUp(TAG_MAC)
        // The first frame is "11" followed by eight uppercase hex digits, so the test checks its
        // shape, not its value.
        assertTrue(written().matches(Regex("11[0-9A-F]{8}")))
        return screen
    }

    @Test
    fun tagIsInitialized() {
        val screen = initializeUpToTheLabel()
        answer("9100")
        dialogWith("Enter the label of the tag $TAG_SN").findViewById<EditText>(com.example.helper.R.id.inputText)!!.setText("AB")
        press("Enter the label of the tag", DialogInterface.BUTTON_POSITIVE)
        // The label frame ends with 4142, the ASCII hex of "AB", and is padded with zeros to 74
        // hex characters.
        assertEquals("04010461024142".padEnd(74, '0'), written())
        answer("84010400")
        assertEquals("04010648" + "112233445566" + "0000", written())
        answer("84010600")
        assertEquals("17", written())
        answer("970100")
        idle(600)
        // After the last answer and 600 ms, the entry keeps the label typed and the tag's address.
        assertTrue(HelperVal.scanned_ble_tag.single().started)
        assertEquals("AB", HelperVal.scanned_ble_tag.single().label)
        assertEquals(TAG_MAC, HelperVal.scanned_ble_tag.single().address)
        assertTrue(shownTexts().contains("Initialization Finished !"))
        assertEquals(listOf(TAG_SN), listed(screen))
    }

    @Test
    fun hubNotScannedStopsBeforeTheDestination() {
        // Only the tag advert is seen, so the hub cannot be found when the exchange reaches it.
        initializeUpToTheLabel(tag())
        answer("9100")
        press("Enter the label of the tag", DialogInterface.BUTTON_POSITIVE)
        answer("84010400")
        idle(600)
        assertFalse(Helper.isConnected())
        assertTrue(shownTexts().contains("This Hub BLE is not scanned yet."))
        assertFalse(shownTexts().any { it.contains("Finished") })
    }

    @Test
    fun rejectedInstallationEndsInItsWarning() {
        initializeUpToTheLabel()
        answer("9700FD")
        idle(600)
        // The rejecting reply is shown verbatim in the warning, and the tag stays not started.
        assertTrue(shownTexts().contains("Installation request rejected : 9700FD"))
        assertFalse(shownTexts().any { it.contains("Finished") })
        assertFalse(HelperVal.scanned_ble_tag.single().started)
    }

    private fun forceReferences(): Tag {
        val screen = tagScreenWith().get()
        press(prompt, DialogInterface.BUTTON_NEGATIVE)
        bindableService()
        screen.findViewById<Button>(R.id.forceREF).performClick()
        idle(600)
        linkUp(TAG_MAC)
        // Forcing the references writes this fixed frame once the link is up.
        assertEquals("340000", written())
        return screen
    }

    @Test
    fun referencesAreForced() {
        forceReferences()
        answer("B400")
        // The success message needs a longer wait, 1100 ms, than the other steps.
        idle(1100)
        assertTrue(shownTexts().contains("Force References Initialization Finished !"))
    }

    @Test
    fun referencesErrorIsShown() {
        val screen = forceReferences()
        answer("B4FF")
        idle(600)
        // The error reply is shown verbatim.
        assertTrue(shownTexts().contains("References initialisation Error : B4FF"))
        assertFalse(shownTexts().any { it.contains("Finished") })

        // Tried again, the references go through.
        screen.findViewById<Button>(R.id.forceREF).performClick()
        idle(600)
        linkUp(TAG_MAC)
        answer("B400")
        idle(1100)
        assertTrue(shownTexts().contains("Force References Initialization Finished !"))
    }

    @Test
    fun listIsDeletedOnConfirm() {
        val screen = tagScreenWith().get()
        press(prompt, DialogInterface.BUTTON_NEGATIVE)
        screen.findViewById<ImageButton>(R.id.deleteList).performClick()
        idle()
        // Deleting needs this confirmation; it clears the list, scanned_tag and the serial label.
        press("Are you sure you want to delete the list ?", DialogInterface.BUTTON_POSITIVE)
        assertTrue(HelperVal.scanned_ble_tag.isEmpty())
        assertEquals("", HelperVal.scanned_tag)
        assertEquals(emptyList<String>(), listed(screen))
        assertEquals("Tag SN : ", screen.findViewById<TextView>(R.id.snScanned).text.toString())
    }

    @Test
    fun endInitNeedsAStartedTagAndAHub() {
        val screen = launch(Tag::class.java).get()
        screen.findViewById<Button>(R.id.endInit).performClick()
        idle()
        // With no hub and no tag entry, end of initialization only warns.
        assertTrue(shownTexts().any { it.startsWith("Please, scan & install at least one tag") })

        HelperVal.scanned_master = HUB_SN
        HelperVal.scanned_ble_tag.add(TagBLE("", TAG_SN, "", true, false))
        screen.findViewById<Button>(R.id.endInit).performClick()
        // Once a hub serial and a tag entry are present, it opens ControlTag and finishes Tag.
        assertEquals(ControlTag::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun buttonsOpenTheirScreens() {
        val screen = launch(Tag::class.java).get()
        screen.findViewById<ImageButton>(R.id.toQR).performClick()
        assertEquals(QrScan::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The QR button records 2 in qr_device before QrScan opens.
        assertEquals(2, HelperVal.qr_device)
        screen.findViewById<ImageButton>(R.id.next).performClick()
        assertEquals(RealTime::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        screen.findViewById<ImageButton>(R.id.back).performClick()
        assertEquals(Master::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
