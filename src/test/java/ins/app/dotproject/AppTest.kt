/*
 * Gives screen tests a Robolectric world to drive in a fixed order. A test first launches or
 * follows a screen, then feeds adverts to the app's scan callbacks with see. It registers the
 * service with bindableService before the app binds. It then answers the app's connection with
 * linkUp, reads the frame the app wrote with written, and replies with answer. Helper's private
 * static fields are reset by reflection, so a renamed field makes every test fail at setup.
 * Delayed work runs only once idle advances the main looper past its delay.
 */
package ins.app.dotproject

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import helper.bluetooth.BluetoothLeService
import helper.bluetooth.bluetoothGatt
import ins.app.dotproject.helper.HelperVal
import java.time.Duration
import java.util.UUID
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowDialog
import unnamed.Helper

/**
 * Plays the phone, the hub and the tags for the screens: permissions, Bluetooth, scan results,
 * the system's binding of BluetoothLeService and the GATT answers. Each test starts as a new
 * process would: Helper's and HelperVal's static state is put back to its first values.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppTest.DeviceGatt::class])
abstract class AppTest {

    /** A device confirms a disconnection later, not inside the app's call. */
    @Implements(BluetoothGatt::class)
    class DeviceGatt : ShadowBluetoothGatt() {
        @Implementation
        override fun disconnect() {
            // Posting the real disconnect lets BluetoothLeService.close return before the
            // disconnection is reported; the report then runs at the next idle.
            Handler(Looper.getMainLooper()).post { super.disconnect() }
        }
    }

    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Every launched controller, torn down in reverse order after each test.
     */
    private val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun freshProcess() {
        HelperVal.connect_after_check = false
        HelperVal.control_from_tag = false
        HelperVal.qr_device = 0
        HelperVal.scanned_tag = ""
        HelperVal.last_scanned_tag = ""
        HelperVal.scanned_master = ""
        HelperVal.scanned_master_ble_mac = ""
        HelperVal.last_scanned_master = ""
        HelperVal.cell = "AABBCCDD"
        HelperVal.scanned_ble_tag = mutableListOf()
        // Helper keeps its adapter and scanner in static fields; pointing them at this test's
        // shadow adapter makes the app's scans register callbacks that see can reach.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        helperField("m_bluetoothAdapter", adapter)
        helperField("bluetoothLeScanner", adapter.bluetoothLeScanner)
        helperField("scanning", false)
        helperField("connected", false)
        helperField("list_device_info", ArrayList<Any>())
        helperField("isGattReceiverRegistered", false)
        // Dropping the singleton makes the next getInstance build one for this test's application,
        // with none of the last test's receivers.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        helperField("bluetoothService", null)
        helperField("supportFragmentManager", null)
        Helper.isConnect = false
        bluetoothGatt = null
        Helper.initLog(app)
        shadowOf(app).grantPermissions(*PERMISSIONS)
        // Screens therefore start with Bluetooth on and every permission in PERMISSIONS granted.
        shadowOf(adapter).setEnabled(true)
    }

    @After
    fun closeScreens() {
        // runCatching skips a controller whose screen is already finished or destroyed; the final
        // idle runs work the teardown posted.
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        idle()
    }

    /**
     * set(null, value) works only on static fields; a missing name throws NoSuchFieldException.
     */
    private fun helperField(name: String, value: Any?) = Helper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    /**
     * setup drives create, start and resume and makes the screen visible; idle then runs what was
     * posted with no delay.
     */
    fun <T : Activity> launch(screen: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).also { controllers.add(it) }.setup().also { idle() }

    /** Opens the screen that [from] started last, as the system would. */
    fun <T : Activity> follow(from: Activity, screen: Class<T>): ActivityController<T> {
        val intent = shadowOf(from).nextStartedActivity
        // Fails with the component actually started, or with null when the screen started nothing.
        check(intent?.component?.className == screen.name) { "started ${intent?.component}" }
        return launch(screen, intent)
    }

    /** The screen goes behind another one and comes back. */
    fun <T : Activity> ActivityController<T>.comeBack(): ActivityController<T> = pause().stop().restart().resume().also { idle() }

    /**
     * idleFor moves the main looper's clock ms forward and runs every task due by then; 0 runs
     * only what is already due.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Dialogs

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /**
     * Buttons are TextViews, so their labels are included along with titles and messages.
     */
    fun shownTexts(): List<String> = shownDialogs().flatMap { texts(it.window!!.decorView) }

    /**
     * Walks the view tree depth first, so texts come in view order.
     */
    private fun texts(view: android.view.View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Picks the newest showing dialog whose text contains [text]. It throws if none does, and the
     * cast fails for a dialog that is not an androidx AlertDialog.
     */
    fun dialogWith(text: String): AlertDialog =
        shownDialogs().last { d -> texts(d.window!!.decorView).any { it.contains(text) } } as AlertDialog

    fun press(text: String, button: Int) {
        dialogWith(text).getButton(button).performClick()
        // Lets work posted up to 600 ms after the click run before the test goes on.
        idle(600)
    }

    // The hub and the tags

    val scanner get() = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner)

    /** An advert: the device's name and a manufacturer record of company 0x1409 holding [payload]. */
    fun advert(address: String, name: String, payload: String, rssi: Int = -60): ScanResult {
        val device = ShadowBluetoothDevice.newInstance(address)
        shadowOf(device).setName(name)
        val data = Helper.hexStringToByteArray(payload)
        val nameBytes = name.toByteArray()
        // Builds a raw record of three structures: flags, a complete local name (type 9), and
        // manufacturer data (type 0xFF) with the company id low byte first. For name "AB12CD34"
        // and payload "0176AB12CD34", both length bytes are 9. That is eight name bytes plus the
        // type, and six data bytes plus the type and the two id bytes.
        val record = byteArrayOf(2, 1, 6, (nameBytes.size + 1).toByte(), 9) + nameBytes +
            byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0x09, 0x14) + data
        return ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0)
    }

    fun see(vararg results: ScanResult) {
        // Results go to every callback the app's scanner registered, with callback type 1 for all
        // matches. Before any scan starts there is no callback, and nothing is delivered.
        results.forEach { r -> scanner.scanCallbacks.forEach { it.onScanResult(1, r) } }
        idle()
    }

    /**
     * Payload prefix 0176 marks a hub and 0133 a tag, as in InfoDevice's types; the serial
     * follows.
     */
    fun hub(sn: String = HUB_SN) = advert(HUB_MAC, sn, "0176$sn")

    fun tag(address: String = TAG_MAC, sn: String = TAG_SN) = advert(address, sn, "0133$sn")

    /** Plays the system's part in bindService: the app's own service, built by Robolectric. */
    fun bindableService() {
        // Created through Robolectric so its context and system services are the test's; onBind
        // returns its LocalBinder, which the app receives when it binds.
        val service = Robolectric.buildService(BluetoothLeService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BluetoothLeService::class.java),
            service.onBind(Intent(app, BluetoothLeService::class.java))
        )
    }

    /** The device answers the connection: link up, its service discovered, notifications on. */
    fun linkUp(address: String) {
        // The second of idle lets the app's delayed connect run so bluetoothGatt is set; without
        // it the !! throws.
        idle(1000)
        val gatt = shadowOf(bluetoothGatt!!)
        // Mirrors what onServicesDiscovered looks up: Helper's service and characteristic, with
        // the configuration descriptor, so notifications can be turned on.
        val characteristic = BluetoothGattCharacteristic(
            Helper.characteristicUUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        val service = BluetoothGattService(Helper.serviceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        gatt.addDiscoverableService(service)
        gatt.allowCharacteristicNotification(characteristic)
        // Reports the link as connected, which starts BluetoothLeService's callback chain; the
        // idle below then runs it.
        gatt.notifyConnection(address)
        idle()
    }

    /** The last frame the app wrote, in hex. */
    fun written(): String = bluetoothGatt?.let { g ->
        shadowOf(g).latestWrittenBytes?.joinToString("") { "%02X".format(it) }
    } ?: ""

    /** The device notifies [hex] on the app's characteristic. */
    fun answer(hex: String) {
        val gatt = bluetoothGatt!!
        val characteristic = gatt.getService(Helper.serviceUUID).getCharacteristic(Helper.characteristicUUID)
        // Calls the API 33 overload directly, so BluetoothLeService broadcasts
        // ACTION_DATA_AVAILABLE with the hex. getService fails unless linkUp ran first.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, Helper.hexStringToByteArray(hex))
        idle()
    }

    companion object {
        const val HUB_MAC = "11:22:33:44:55:66"
        const val HUB_SN = "AB12CD34"
        const val TAG_MAC = "AA:BB:CC:00:00:01"
        const val TAG_SN = "00112233"
        val PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.CAMERA
        )
    }
}
