/*
 * Opens QrScan the way Master's toQR button does and checks the typed-serial path. Eight
 * characters are upper-cased into HelperVal.scanned_master and close the screen, while fewer raise
 * a warning and store nothing. The camera controls are also clicked with no camera present.
 */
package ins.app.dotproject.scan

import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.screens.Master
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class QrScanTest : AppTest() {

    private fun qrScanFromMaster(): QrScan {
        val master = launch(Master::class.java).get()
        master.findViewById<ImageButton>(R.id.toQR).performClick()
        return follow(master, QrScan::class.java).get()
    }

    @Test
    fun typedSerialIsStoredForTheHub() {
        val qr = qrScanFromMaster()
        qr.findViewById<EditText>(R.id.addSn).setText("ab12cd34")
        qr.findViewById<Button>(R.id.validSn).performClick()
        // Typed in lower case, stored in upper case.
        assertEquals("AB12CD34", HelperVal.scanned_master)
        assertTrue(qr.isFinishing)
    }

    @Test
    fun shortSerialIsRefused() {
        val qr = qrScanFromMaster()
        qr.findViewById<EditText>(R.id.addSn).setText("ab12")
        qr.findViewById<Button>(R.id.validSn).performClick()
        idle()
        assertTrue(shownTexts().contains("Invalid Serial Number, please enter 8 character"))
        assertFalse(qr.isFinishing)
        assertEquals("", HelperVal.scanned_master)
    }

    @Test
    fun cameraButtonsWaitForACamera() {
        val qr = qrScanFromMaster()
        // A second of idle lets any camera setup run before the controls are tried; the screen
        // must stay open afterwards.
        idle(1000)
        listOf(R.id.torch, R.id.zoomPlus, R.id.zoomMoins).forEach { qr.findViewById<android.view.View>(it).performClick() }
        assertFalse(qr.isFinishing)
    }
}
