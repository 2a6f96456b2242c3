/*
 * Exercises the Start screen through Robolectric: after launch it waits about 2.5 seconds of
 * looper time, then either starts the BLE scan and hands over to Master, or stops on a permission
 * or Bluetooth problem. Each test idles past that wait and then checks the scan state, the dialogs
 * shown and the next activity.
 */
package ins.app.dotproject.screens

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import ins.app.dotproject.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.Helper

class StartTest : AppTest() {

    @Test
    fun grantedPermissionsStartTheScanAndOpenMaster() {
        val start = launch(Start::class.java).get()
        // The scan must not begin at launch, only once the delayed check has run.
        assertFalse(Helper.isScanning())
        idle(2500)
        assertTrue(Helper.isScanning())
        // Exactly one scan callback shows the scan was started once, not once per check.
        assertEquals(1, scanner.scanCallbacks.size)
        follow(start, Master::class.java)
        assertTrue(start.isFinishing)
    }

    /** The user answers the system prompt; the check waits for the answer when it comes late. */
    @Suppress("DEPRECATION")
    private fun answer(start: Start, grant: Boolean) {
        // Reads back the request Start made, so the code and permission names match what it asked
        // for.
        val request = shadowOf(start).lastRequestedPermission
        // Grants in the shadow first, so any check Start repeats after the callback sees the
        // permissions as held.
        if (grant) shadowOf(app).grantPermissions(*PERMISSIONS)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result.
        start.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(PERMISSIONS.size) { result })
        idle()
    }

    @Test
    fun permissionsGrantedAfterTheWaitStillOpenMaster() {
        shadowOf(app).denyPermissions(*PERMISSIONS)
        val start = launch(Start::class.java).get()
        idle(2500)
        // While the system prompt is still open, Start shows no dialog of its own.
        assertTrue(shownDialogs().isEmpty())
        answer(start, grant = true)
        assertTrue(Helper.isScanning())
        follow(start, Master::class.java)
    }

    @Test
    fun leavingBeforeTheWaitStartsNothing() {
        val start = launch(Start::class.java)
        // The activity is destroyed before the wait ends, so the delayed check must not act on it.
        start.pause().stop().destroy()
        idle(2500)
        assertNull(shadowOf(start.get()).nextStartedActivity)
        assertFalse(Helper.isScanning())
    }

    @Test
    fun refusedPermissionsLeadToTheAppSettings() {
        shadowOf(app).denyPermissions(*PERMISSIONS)
        val start = launch(Start::class.java).get()
        idle(2500)
        answer(start, grant = false)
        press("Please allow all the permissions", DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(start).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app through the "package:" scheme and its application
        // id.
        assertEquals("package:ins.app.dotproject", settings.dataString)
        assertFalse(Helper.isScanning())
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val start = launch(Start::class.java).get()
        idle(2500)
        dialogWith("Please turn Bluetooth on")
        // The positive button of this dialog finishes Start instead of scanning.
        press("Bluetooth and location are needed", DialogInterface.BUTTON_POSITIVE)
        assertTrue(start.isFinishing)
        assertFalse(Helper.isScanning())
    }
}
