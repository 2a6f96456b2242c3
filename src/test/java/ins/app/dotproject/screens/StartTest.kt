package ins.app.dotproject.screens

import android.content.DialogInterface
import android.provider.Settings
import ins.app.dotproject.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

class StartTest : AppTest() {

    @Test
    fun grantedPermissionsStartTheScanAndOpenMaster() {
        val start = launch(Start::class.java).get()
        assertFalse(Helper.isScanning())
        idle(2500)
        assertTrue(Helper.isScanning())
        assertEquals(1, scanner.scanCallbacks.size)
        follow(start, Master::class.java)
        assertTrue(start.isFinishing)
    }

    @Test
    fun refusedPermissionsLeadToTheAppSettings() {
        shadowOf(app).denyPermissions(*PERMISSIONS)
        val start = launch(Start::class.java).get()
        idle(2500)
        press("Please allow all the permissions", DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(start).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:ins.app.dotproject", settings.dataString)
        assertFalse(Helper.isScanning())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val start = launch(Start::class.java).get()
        idle(2500)
        dialogWith("Please turn Bluetooth on")
        press("Bluetooth and location are needed", DialogInterface.BUTTON_POSITIVE)
        assertTrue(start.isFinishing)
        assertFalse(Helper.isScanning())
    }
}
