/*
 * Gathers the app's Bluetooth LE, permission, update, dialog and log helpers in one companion
 * object, so all of their state is shared across the whole process. A scan fills a device list
 * from advertising records. connectBLE waits until the target address appears in that list, binds
 * BluetoothLeService, and turns its local broadcasts into BleCallback calls; after that, writeCMD
 * sends hex commands over the GATT characteristic. Most helpers handle errors the same way: they
 * dismiss the loading dialog, then 500 ms later set its text and confirm flag and show it again.
 * initFragmentManager must run before the loading dialog can appear, and initLog must run before
 * the log helpers do more than fail or fall back.
 */
package unnamed

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
import android.widget.Toast

import androidx.annotation.ColorRes
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.example.helper.R

import helper.bluetooth.BluetoothLeService
import helper.bluetooth.bluetoothGatt
import helper.bluetooth.characteristic
import helper.bluetooth.service

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.UUID

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import org.json.JSONObject

/**
 * Has no members of its own; every helper lives in the companion, so callers write Helper.name
 * without making an instance.
 */
class Helper {
    companion object {
        /**
         * Input filter for text fields that lets through only 0-9, A-F, a-f and '*' and limits the
         * field to maxLength characters, 8 by default.
         */
        class HexadecimalInputFilter(private val maxLength: Int = 8) : InputFilter {
            override fun filter(
                source: CharSequence?,
                start: Int,
                end: Int,
                dest: Spanned?,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // Returning null tells the framework to keep the source as it is; here that
                // happens only for an empty change, such as a deletion.
                if (source == null || source.isEmpty()) return null
                val currentLength: Int = dest?.length ?: 0

                // Room left for the new text once the kept part of the field is counted.
                val room: Int = maxLength - (currentLength - (dend - dstart))

                // Valid characters are kept in order until room runs out, and the rest are
                // dropped. Example with maxLength 8: dest holds 6 characters and 2 of them are
                // being replaced, so room is 8 - (6 - 2) = 4, and pasting "12g3456" keeps "1234".
                val validCharacters: StringBuilder = StringBuilder()
                for (i: Int in start until end) {
                    if (isHexadecimalChar(source[i]) && validCharacters.length < room) validCharacters.append(source[i])
                }
                // A non-null result always replaces the source, so spans on the pasted text are
                // lost, and an empty string rejects the whole change. If the field already holds
                // more than maxLength characters, room is negative and nothing is accepted.
                return validCharacters.toString()
            }
            /**
             * '*' is accepted along with the hexadecimal digits, so a field using this filter can
             * hold it too.
             */
            private fun isHexadecimalChar(c: Char): Boolean = (c in '0'..'9') || (c in 'A'..'F') || (c in 'a'..'f') || (c == '*')
        }

        /**
         * Lets the content draw under the system bars, then pads rootView by the status bar height
         * at the top and the navigation bar height at the bottom; the left and right padding keep
         * their current values.
         */
        fun setInsets(context: Context, rootView: View, window: Window, @ColorRes statusBarColor: Int, @ColorRes navigationBarColor: Int) {
            try {
                WindowCompat.setDecorFitsSystemWindows(window, false)
                ViewCompat.setOnApplyWindowInsetsListener(rootView) { view: View, insets: WindowInsetsCompat ->
                    val systemBars: Insets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                    view.setPadding(view.paddingLeft, systemBars.top, view.paddingRight, systemBars.bottom)
                    // The insets are returned unconsumed, so child views still receive them.
                    insets
                }
                // This flag is needed for the window to paint the status and navigation bar
                // colours set below.
                window.addFlags(FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                val windowInsetsController: WindowInsetsControllerCompat = WindowCompat.getInsetsController(window, rootView)
                // false asks for light-coloured icons on both bars.
                windowInsetsController.isAppearanceLightStatusBars = false
                windowInsetsController.isAppearanceLightNavigationBars = false
                // The colour arguments are resource ids and are resolved to colour values here
                // through the context.
                window.statusBarColor = ContextCompat.getColor(context, statusBarColor)
                window.navigationBarColor = ContextCompat.getColor(context, navigationBarColor)
            } catch (e: Exception) {
                // This is the error path that most helpers below repeat. The loading dialog is
                // dismissed first; after 500 ms the text and confirm flag are set and the dialog
                // is shown again with the exception. The inner catch only covers posting the
                // block, not what runs inside it later.
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Turns each pair of hex digits into one byte, high digit first. Example: "A5" gives (10
         * shl 4) + 5 = 165, which is stored as the byte -91 (0xA5). An odd length fails the
         * require with IllegalArgumentException.
         */
        fun hexStringToByteArray(hexString: String): ByteArray {
            val len: Int = hexString.length
            require(len % 2 == 0) { "Hex string must have an even length" }
            val byteArray: ByteArray = ByteArray(len / 2)
            for (i: Int in 0 until len step 2) {
                byteArray[i / 2] = ((Character.digit(hexString[i], 16) shl 4)
                        + Character.digit(hexString[i+1], 16)).toByte()
            }
            return byteArray
        }

        /**
         * Reads the input as two-digit hex codes and appends each code as one character: "4869"
         * gives 0x48 = 72 'H' and 0x69 = 105 'i', so "Hi". With an odd length the last substring
         * runs past the end and throws; a pair that is not hex throws NumberFormatException.
         */
        fun asciiStringToReadable(input: String): String {
            val sb: StringBuilder = StringBuilder()
            val len: Int = input.length
            for (i: Int in 0 until len step 2) {
                val code: Int = input.substring(i, i + 2).toInt(16)
                sb.append(code.toChar())
            }
            return sb.toString()
        }

        /**
         * Request codes passed with permission requests and startActivityForResult; the activity's
         * result callbacks must compare against these same values.
         */
        const val REQUEST_PERMISSION_BLE = 1
        const val REQUEST_ENABLE_BLUETOOTH = 2
        const val REQUEST_PERMISSION_READ_FILE = 3

        /**
         * askPerm requests with this code, while the Bluetooth enable dialog uses
         * REQUEST_PERMISSION_BLE, so onRequestPermissionsResult can tell the two requests apart.
         */
        const val REQUEST_PERMISSIONS = 123

        /**
         * Every raw scan result is pushed here before parsing. tryEmit never suspends: with no
         * collector the result is dropped, since nothing is replayed, and with a slow collector up
         * to 64 results wait in the buffer before newer ones are dropped.
         */
        private val _scanResults = MutableSharedFlow<ScanResult>(extraBufferCapacity = 64)
        val scanResults: SharedFlow<ScanResult> = _scanResults

        /**
         * Set by initLog. Until then each log helper throws UninitializedPropertyAccessException
         * inside its try, which ends in the error dialog or in the helper's fallback return value.
         */
        private lateinit var logManager: LogManager

        // The hub's GATT service and the characteristic that takes the commands and notifies the answers.
        val serviceUUID: UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb")
        val characteristicUUID: UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb")

        /**
         * Sends one command, given as hex text, to the characteristic. The service and
         * characteristic are looked up again on each call and stored in the shared service and
         * characteristic variables. If bluetoothGatt is null or either lookup finds nothing,
         * nothing is sent and nothing is reported.
         */
        fun writeCMD(value: String) {
            Log.e("WHY", "WHY")
            try {
                service = bluetoothGatt?.getService(serviceUUID)
                val gattService: BluetoothGattService? = service
                if (gattService != null) {
                    val gattCharacteristic: BluetoothGattCharacteristic? = gattService.getCharacteristic(characteristicUUID)
                    if (gattCharacteristic != null) {
                        characteristic = gattCharacteristic
                        // An odd-length value fails in hexStringToByteArray before anything is
                        // written, and ends in the catch below.
                        gattCharacteristic.setValue(hexStringToByteArray(value))
                        bluetoothGatt?.writeCharacteristic(gattCharacteristic)
                    }
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        // Collects the manufacturer-specific payloads (company id 0x1409) of the advertising record
        @OptIn(ExperimentalStdlibApi::class)
        private fun parseBeaconBytes(beacon: ByteArray): List<String> {
            // The record is a run of entries, each made of a length byte followed by that many
            // bytes: a type byte, then data. For manufacturer data, the first two data bytes are
            // the company id, low byte first. Example: 07 FF 09 14 01 02 03 04 gives length 7,
            // type 0xFF, id (0x14 shl 8) or 0x09 = 0x1409, and payload bytes 4 to 8, returned as
            // "01020304".
            var offset: Int = 0
            val list: ArrayList<String> = ArrayList()
            while (offset < beacon.size) {
                val adLength = beacon[offset].toUByte().toInt()
                // A zero length byte ends parsing, which also stops the loop at zero padding after
                // the last entry. A length byte with no type byte after it ends parsing too.
                if (adLength == 0 || offset + 1 >= beacon.size) {
                    break
                }
                if (beacon[offset + 1].toUByte().toInt() == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA && adLength >= 3) {
                    val companyId = (beacon[offset + 3].toUByte().toInt() shl 8) or beacon[offset + 2].toUByte().toInt()
                    // The bound check keeps copyOfRange inside the array when the length byte
                    // claims more data than the record holds; such an entry is skipped.
                    if (companyId == 0x1409 && offset + 1 + adLength <= beacon.size) {
                        // toHexString writes lowercase digits, so the serials shown later are
                        // lowercase. Every matching entry is added, in record order.
                        list.add(beacon.copyOfRange(offset + 4, offset + 1 + adLength).toHexString())
                    }
                }
                // Moves past the length byte and the entry itself to reach the next length byte.
                offset += adLength + 1
            }
            return list
        }

        /**
         * Taken once when the companion loads. It is null on a device without Bluetooth, and
         * startBLE reports that case.
         */
        private var m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        /**
         * Can be null while Bluetooth is off. scanLeDevice fetches it again when it is null in
         * every branch except the timed start.
         */
        private var bluetoothLeScanner: BluetoothLeScanner? = m_bluetoothAdapter?.bluetoothLeScanner
        /**
         * True from a scan start until its stop. Both scan modes share this flag, so a call in
         * either mode while it is true stops the running scan.
         */
        private var scanning: Boolean = false
        /**
         * Becomes true only once services are discovered and false on the disconnect broadcast;
         * isConnected reports it.
         */
        private var connected: Boolean = false
        /**
         * Each scan start replaces this with a new list instead of clearing it, so a list obtained
         * earlier from getScannedDevices stops receiving updates.
         */
        private var list_device_info: MutableList<InfoDevice> = ArrayList()
        /**
         * These keep the last non-null filters passed to scanLeDevice; a later call with null
         * leaves them unchanged.
         */
        private var snFiltered: String? = null
        private var productTypeFiltered: String? = null
        /**
         * Main-thread handler used only for the timed scan's stop, so removeCallbacksAndMessages
         * on it cancels nothing else.
         */
        private val scanHandler: Handler = Handler(Looper.getMainLooper())

        fun isScanning (): Boolean {
            return scanning
        }

        fun isConnected (): Boolean {
            return connected
        }

        /**
         * Returns the live list, not a copy: the scan callback adds and replaces entries in it
         * while a scan runs.
         */
        fun getScannedDevices (): MutableList<InfoDevice> {
            return list_device_info
        }

        /**
         * A device counts as present only when both its name and address match, so the same
         * address under a new name is added again. Unlike the scan callback, this never replaces
         * an existing entry.
         */
        fun addScannedDevices (elem: InfoDevice) {
            for (i: InfoDevice in list_device_info) {
                if (i.name == elem.name && i.address == elem.address) {
                    return
                }
            }
            list_device_info.add(elem)
        }

        fun clearScannedDevices () {
            list_device_info.clear()
        }

        /**
         * Turns scan results into InfoDevice entries, keyed by address.
         */
        private val leScanCallback: ScanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                // Emitted before any check, so collectors of scanResults see every device,
                // including those with no name or no matching payload.
                _scanResults.tryEmit(result)
                val scanRecord: ScanRecord? = result.scanRecord
                if (scanRecord != null) {
                    val bytes: ByteArray? = scanRecord.bytes
                    val device: BluetoothDevice = result.device
                    val name: String? = result.device.name
                    val rssi: Int = result.rssi
                    val address: String = device.address
                    try {
                        // info[0] is the first matching manufacturer payload. With no such
                        // payload, or with one shorter than two bytes, an
                        // IndexOutOfBoundsException is thrown, the empty catch below swallows it,
                        // and the device is not listed.
                        val info: List<String> = parseBeaconBytes(bytes!!)
                        val sn: String = info[0]
                        // pt is the payload's second byte as two hex digits: for "01020304" it is
                        // "02".
                        val pt: String = info[0].substring(2, 4)
                        // Devices that advertise no name are never listed.
                        if (name != null) {
                            // An address already in the list is replaced in place, which keeps its
                            // position and refreshes rssi and the label; a new address goes to the
                            // end. Label example: name "Hub", sn "01020304" and rssi -60 give "Hub
                            // / 01020304 / dBm : -60".
                            val index: Int = list_device_info.indexOfFirst { it.address == address }
                            if (index == -1) {
                                list_device_info.add(InfoDevice(result.device.address,
                                    pt, rssi, "$name / $sn / dBm : $rssi", name))
                            } else {
                                list_device_info[index] = InfoDevice(result.device.address,
                                    pt, rssi, "$name / $sn / dBm : $rssi", name)
                            }
                        }
                    } catch (_: IndexOutOfBoundsException) {
                    }
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                // scanning stays true after a failure, so the next scanLeDevice call takes the
                // stop branch instead of starting a new scan.
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("SCAN FAILED: $errorCode")
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Toggles scanning: a call while no scan runs starts one, and a call while one runs stops
         * it. Sniffing mode scans at low latency with no filter and no time limit. The other mode
         * uses default settings and posts a stop after scanPeriod milliseconds, 10 000 by default.
         */
        fun scanLeDevice(context: Context, sniffingMode: Boolean, scanPeriod: Long = 10000, snFilter : String? = null, productType : String? = null) {
            try {
                if (snFilter != null) {
                    snFiltered = snFilter
                }
                if (productType != null) {
                    productTypeFiltered = productType
                }
                if (sniffingMode) {
                    // A start empties the device list by replacing it; see list_device_info.
                    if (!scanning) {
                        scanning = true
                        list_device_info = ArrayList()
                        if (bluetoothLeScanner == null) {
                            bluetoothLeScanner = m_bluetoothAdapter.bluetoothLeScanner
                        }
                        val settings: ScanSettings = ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build()
                        // A null filter list reports every advertiser; the payload check happens
                        // later in leScanCallback.
                        bluetoothLeScanner?.startScan(null, settings, leScanCallback)
                    } else {
                        scanning = false
                        if (bluetoothLeScanner == null) {
                            bluetoothLeScanner = m_bluetoothAdapter.bluetoothLeScanner
                        }
                        bluetoothLeScanner?.stopScan(leScanCallback)
                    }
                } else {
                    if (!scanning) {
                        // A stop left from an earlier timed scan would end this one early.
                        scanHandler.removeCallbacksAndMessages(null)
                        // Posted before the scan starts. It clears scanning and stops the callback
                        // after scanPeriod milliseconds, which is ten seconds with the default 10
                        // 000.
                        scanHandler.postDelayed({
                            scanning = false
                            if (bluetoothLeScanner == null) {
                                bluetoothLeScanner = m_bluetoothAdapter.bluetoothLeScanner
                            }
                            bluetoothLeScanner?.stopScan(leScanCallback)
                        }, scanPeriod)
                        scanning = true
                        list_device_info = ArrayList()
                        // Starts with the platform's default scan settings and no filters.
                        bluetoothLeScanner?.startScan(leScanCallback)
                    } else {
                        // Stops at once; list_device_info keeps the devices found so far.
                        scanning = false
                        if (bluetoothLeScanner == null) {
                            bluetoothLeScanner = m_bluetoothAdapter.bluetoothLeScanner
                        }
                        bluetoothLeScanner?.stopScan(leScanCallback)
                    }
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * True when either GPS or network location is on. Any exception is reported through the
         * error dialog and counts as off.
         */
        private fun isLocationEnabled(context: Context): Boolean {
            try {
                val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                return false
            }
        }

        /**
         * Returns true only when the adapter exists, a scanner was obtained, Bluetooth is on and
         * location is on; each failed check shows a dialog and returns false. The dialogs act only
         * after this returns, so once the user responds the caller has to call startBLE again to
         * get true.
         */
        fun startBLE(activity: Activity, context: Context) : Boolean {
            try {
                if (m_bluetoothAdapter == null) {
                    setTextDial("Bluetooth Not Supported")
                    setConfirmDialog(true)
                    showLoadingDialog()
                    return false
                } else {
                    // bluetoothLeScanner holds the value taken at load or by scanLeDevice, and the
                    // platform returns null while Bluetooth is off. So this check fails when
                    // Bluetooth was off at that point, even if it is on now.
                    if (bluetoothLeScanner != null) {
                        return initBluetooth(activity, context, m_bluetoothAdapter)
                    } else {
                        setTextDial("Bluetooth Scanner Error")
                        setConfirmDialog(true)
                        showLoadingDialog()
                        return false
                    }
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                return false
            }

        }

        /**
         * Checks Bluetooth first, then location, and shows at most one dialog per call.
         */
        private fun initBluetooth(activity: Activity, context: Context, mBluetoothAdapter: BluetoothAdapter) : Boolean {
            try {
                if (!mBluetoothAdapter.isEnabled) {
                    val alertDialog: AlertDialog = AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.plz_bluetooth))
                        .setMessage(context.getString(R.string.need_bluetooth))
                        .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                            val enableIntent: Intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                            // Without the BLUETOOTH permission the button requests permissions
                            // instead of enabling Bluetooth; the enable request comes only on a
                            // later tap, once the permission is granted.
                            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                                val permissions: Array<String>
                                // From Android 12 (API 31, VERSION_CODES.S), scanning and
                                // connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT at runtime,
                                // so those are requested as well.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    permissions = arrayOf(
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN,
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT
                                    )
                                } else {
                                    permissions = arrayOf(
                                        Manifest.permission.BLUETOOTH,
                                        Manifest.permission.BLUETOOTH_ADMIN
                                    )
                                }
                                ActivityCompat.requestPermissions(context as Activity, permissions, REQUEST_PERMISSION_BLE)
                            } else {
                                // The outcome arrives in the activity's onActivityResult with
                                // REQUEST_ENABLE_BLUETOOTH.
                                activity.startActivityForResult(enableIntent, REQUEST_ENABLE_BLUETOOTH)
                            }
                        }
                        .setNegativeButton(context.getString(R.string.back)) { _, _ ->
                        }
                        .create()
                    alertDialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                    alertDialog.show()
                    // Returns before the user answers, so false here only means Bluetooth was off
                    // at the time of the call.
                    return false
                } else {
                    if (!isLocationEnabled(context)) {
                        // Reached only when Bluetooth is on. The positive button opens the system
                        // location settings, and what the user does there is not tracked.
                        val alertDialog: AlertDialog = AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.plz_gps))
                            .setMessage(context.getString(R.string.need_gps))
                            .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                                activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                            }
                            .setNegativeButton(context.getString(R.string.back)) { _, _ ->
                            }
                            .create()
                        alertDialog.window?.setBackgroundDrawableResource(R.drawable.popup_background)
                        alertDialog.show()
                        return false
                    } else {
                        return true
                    }
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                return false
            }
        }

        /**
         * Receives connection events from connectBLE's receiver. onBLEDisConnected gets true if a
         * GATT connection was reported before the disconnect, and false if it was not or if the
         * device was not found within the timeout.
         */
        interface BleCallback {
            fun onBLEConnected(isConnected: Boolean)
            fun onBLEDisConnected(isConnected: Boolean)
            fun onBLEResponseReceived(response: String)
        }

        /**
         * Both hold the bound BluetoothLeService: bluetoothService from binding onward, used by
         * disconnectBLE, and serviceBLE only after connect has been called on it. The disconnect
         * broadcast clears both.
         */
        private var bluetoothService: BluetoothLeService? = null
        private var serviceBLE: BluetoothLeService? = null
        /**
         * Only one receiver exists at a time: connectBLE unregisters the previous one before
         * making a new one, so only the latest call's callback and activity receive events.
         */
        private lateinit var gattUpdateReceiver: BroadcastReceiver
        /**
         * Registration is tracked because unregistering a receiver that is not registered throws
         * IllegalArgumentException.
         */
        private var isGattReceiverRegistered: Boolean = false

        /**
         * First replaces the broadcast receiver and shows the loading dialog, then checks once a
         * second until deviceAddress is in the scanned list, and then binds BluetoothLeService.
         * Once bound, the service is initialized and asked to connect, and progress comes back as
         * local broadcasts handled by the receiver. The target must already have been listed by a
         * scan, named and with a matching payload; otherwise the wait ends after timeout
         * milliseconds.
         */
        fun connectBLE(context: Context, activity: Activity, deviceAddress: String, callback: BleCallback, timeout: Long = 10_000) {
            try {
                val serviceConnection: ServiceConnection = object : ServiceConnection {
                    override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
                        // The cast assumes the binder is BluetoothLeService's LocalBinder.
                        bluetoothService = (service as BluetoothLeService.LocalBinder).getService()
                        bluetoothService?.let { leService: BluetoothLeService ->
                            if (!leService.initialize()) {
                                Toast.makeText(context, "Unable to initialize Bluetooth", Toast.LENGTH_LONG).show()
                            }
                            leService.connect(deviceAddress)
                            serviceBLE = leService
                        }
                    }

                    override fun onServiceDisconnected(componentName: ComponentName) {
                        // The platform calls this when the service's connection is lost, not on
                        // unbind; serviceBLE keeps its value here.
                        bluetoothService = null
                    }
                }

                // Désenregistrer l'ancien receiver si déjà enregistré
                if (isGattReceiverRegistered) {
                    try {
                        LocalBroadcastManager.getInstance(context).unregisterReceiver(gattUpdateReceiver)
                    } catch (e: IllegalArgumentException) {
                        Log.d("LOCALBROADCAST", "Receiver déjà désenregistré")
                    }
                    // Cleared even when unregister threw, since the receiver is then known not to
                    // be registered.
                    isGattReceiverRegistered = false
                    Log.d("LOCALBROADCAST", "Receiver désenregistré")
                }

                // Création du receiver
                gattUpdateReceiver = object : BroadcastReceiver() {
                    // Runs on the main thread for each local broadcast that matches the filter;
                    // the order in which the service sends them drives connected, isConnect and
                    // the callback calls.
                    override fun onReceive(context: Context, intent: Intent) {
                        when (intent.action) {
                            BluetoothDevice.ACTION_PAIRING_REQUEST -> Log.i("DEBUG", "ACTION_PAIRING_REQUEST reçu")

                            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                                    BluetoothDevice.BOND_BONDING -> Log.i("DEBUG", "Appairage en cours...")
                                    BluetoothDevice.BOND_BONDED -> {
                                        Log.i("DEBUG", "Appairage réussi !")
                                        // Binds the service 500 ms after bonding completes, using
                                        // the same serviceConnection as the device search below.
                                        Handler(Looper.getMainLooper()).postDelayed({
                                            val serviceIntent = Intent(context, BluetoothLeService::class.java)
                                            activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                                        }, 500)
                                    }
                                    BluetoothDevice.BOND_NONE -> Log.i("DEBUG", "Échec de l’appairage ou appareil déjumelé")
                                }
                            }

                            "com.example.bluetooth.le.ACTION_GATT_CONNECTED" -> {
                                // Only records that the link is up; the callback waits for service
                                // discovery.
                                isConnect = true
                                Log.d("Connection", "Connected, next step : Discover Service")
                            }

                            "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED" -> {
                                // The connection counts as usable only now, once services are
                                // discovered, because writeCMD looks the service up on the GATT.
                                connected = true
                                callback.onBLEConnected(true)
                                dismissLoadingDialog()
                            }

                            "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED" -> {
                                connected = false
                                // Reports isConnect before clearing it: true if the link had come
                                // up, false if it dropped before the GATT connection was reported.
                                callback.onBLEDisConnected(isConnect)
                                isConnect = false
                                dismissLoadingDialog()
                                bluetoothService = null
                                serviceBLE = null
                                // Unbinding a connection that is not bound throws
                                // IllegalArgumentException; that is ignored here, for example when
                                // the disconnect broadcast arrives twice.
                                try { activity.unbindService(serviceConnection) } catch (_: Exception) {}
                            }

                            "com.example.bluetooth.le.ACTION_DATA_AVAILABLE" -> {
                                Log.d("Bluetooth", "Data reception")
                                val extra = intent.getStringExtra("com.example.bluetooth.le.EXTRA_DATA")
                                // Messages without the extra are ignored.
                                extra?.let { callback.onBLEResponseReceived(it) }
                            }
                        }
                    }
                }

                // Enregistrement du receiver
                if (!isGattReceiverRegistered) {
                    // This registers with LocalBroadcastManager, so only broadcasts sent through
                    // it inside this app arrive.
                    LocalBroadcastManager.getInstance(context).registerReceiver(gattUpdateReceiver, makeGattUpdateIntentFilter())
                    isGattReceiverRegistered = true
                    Log.d("LOCALBROADCAST", "Receiver enregistré")
                } else {
                    Log.d("LOCALBROADCAST", "Déjà enregistré, skip")
                }

                // Loading
                setTextDial("Connexion, please wait...")
                // false makes the dialog a waiting message, not one the user confirms.
                setConfirmDialog(false)
                showLoadingDialog()

                // ----- TIMEOUT -----
                val startTime: Long = System.currentTimeMillis()
                val handler: Handler = Handler(Looper.getMainLooper())

                // Checks the scanned list once, then either binds the service or, until timeout
                // milliseconds have passed since startTime, posts itself again one second later.
                // With the default 10 000 ms, the timeout message appears a little over ten
                // seconds after the call.
                fun tryConnect() {
                    val device: InfoDevice? = getScannedDevices().find { it.address == deviceAddress }
                    if (device != null) {
                        val serviceIntent: Intent = Intent(activity.applicationContext, BluetoothLeService::class.java)
                        // Binding is asynchronous; the service's connect happens later in
                        // onServiceConnected above.
                        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
                    } else {
                        val timeNow: Long = System.currentTimeMillis()
                        if (timeNow - startTime > timeout) {
                            dismissLoadingDialog()
                            setTextDial("Device not found within timeout")
                            setConfirmDialog(true)
                            showLoadingDialog()
                            // false because no GATT connection was made.
                            callback.onBLEDisConnected(false)
                            return
                        }
                        handler.postDelayed({ tryConnect() }, 1000)
                    }
                }

                tryConnect()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Asks the bound service to close and does nothing when no service is bound. connected,
         * isConnect and the binding change only in the receiver's disconnect branch, not here.
         */
        fun disconnectBLE() {
            try {
                bluetoothService?.close()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Only actions added here ever reach onReceive, so each GATT string in its when branches
         * needs a matching entry.
         */
        private fun makeGattUpdateIntentFilter(): IntentFilter {
            val intentFilter: IntentFilter = IntentFilter()
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
            intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")
            intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA")
            return intentFilter
        }

        /**
         * True between the GATT-connected broadcast and the next disconnect broadcast; it decides
         * the value passed to onBLEDisConnected.
         */
        var isConnect: Boolean = false

        /**
         * Calls BluetoothDevice's removeBond through reflection because it is not public API. The
         * returned value is not read, so the success dialog shows whenever the call does not
         * throw; a missing method gives NoSuchMethodException and the error dialog.
         */
        fun unpairDevice(deviceAddress: String, bluetoothManager: BluetoothManager) {
            try {
                val device: BluetoothDevice = bluetoothManager.adapter.getRemoteDevice(deviceAddress)
                device.javaClass.getMethod("removeBond").invoke(device)
                setTextDial("Appairage supprimé avec succès")
                setConfirmDialog(true)
                showLoadingDialog()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Requests the whole array when any entry is missing, not only the missing ones; the
         * answer arrives in the activity's onRequestPermissionsResult with REQUEST_PERMISSIONS. If
         * context is not an Activity, the cast throws and the error dialog shows.
         */
        fun askPerm(context: Context, permissions: Array<out String>) {
            try {
                if (!hasPermissions(permissions, context)) {
                    ActivityCompat.requestPermissions(context as Activity, permissions, REQUEST_PERMISSIONS)
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Stops at the first permission not granted; an empty array gives true.
         */
        fun hasPermissions(permissions: Array<out String>, context: Context): Boolean {
            for (permission: String in permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        /**
         * NET_CAPABILITY_INTERNET means the active network claims internet access, not that the
         * access is validated or that a request will succeed. No active network gives false.
         */
        fun isInternetAvailable(context: Context): Boolean {
            return try {
                val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val network: Network? = connectivityManager.activeNetwork
                if (network == null) {
                    false
                } else {
                    val capabilities: NetworkCapabilities? = connectivityManager.getNetworkCapabilities(network)
                    capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                false
            }
        }

        /**
         * Runs on a new thread because Android does not allow network access on the main thread.
         * The response must be a JSON object with an integer versionCode and a string apkUrl; a
         * missing key, bad JSON or a network error only prints a stack trace.
         */
        fun getApkFromWeb(context: Context, fragmentManager: FragmentManager, url: URL, versionCode: Int) {
            Thread {
                try {
                    val connection: URLConnection = url.openConnection()
                    val data: String = (connection as HttpURLConnection).inputStream.bufferedReader().use { it.readText() }
                    Log.e("data", data)
                    val json: JSONObject = JSONObject(data)

                    val newVersionCode: Int = json.getInt("versionCode")
                    val apkUrl: String = json.getString("apkUrl")

                    // Only a strictly greater version offers the update: with an installed
                    // versionCode of 5, a remote 6 shows the dialog, while a remote 5 or lower
                    // does nothing.
                    if (newVersionCode > versionCode) {
                        Log.i("DEBUG", "Mise à jour disponible")

                        val updateDialog: update_available = update_available(object : update_available.UpdateDialogListener {
                            override fun onUpdateConfirmed() {
                                Log.i("DEBUG", "Téléchargement...")
                                // The file goes to this app's external files directory under
                                // Downloads as update.apk, a location that needs no storage
                                // permission.
                                val request: DownloadManager.Request = DownloadManager.Request(apkUrl.toUri())
                                    .setTitle("Mise à jour disponible")
                                    .setDescription("Téléchargement de la nouvelle version...")
                                    .setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "update.apk")
                                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                                val downloadManager: DownloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                                // The completion broadcast is sent for every download, so the
                                // receiver below compares its id with this downloadId.
                                val downloadId: Long = downloadManager.enqueue(request)

                                // Écouter la fin du téléchargement
                                val filter: IntentFilter = IntentFilter(
                                    DownloadManager.ACTION_DOWNLOAD_COMPLETE
                                )
                                // The receiver unregisters itself only after its own download
                                // completes, so it stays registered until then.
                                val receiver: BroadcastReceiver = object : BroadcastReceiver() {
                                    override fun onReceive(ctxt: Context, intent: Intent) {
                                        val id: Long = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                                        if (id == downloadId) {
                                            Log.i("DEBUG", "Download completed")
                                            // Lancer l’installation du APK
                                            val apkUri: Uri? = downloadManager.getUriForDownloadedFile(downloadId)
                                            // A failed download has no file, so there is nothing to install.
                                            if (apkUri != null) installApk(context, apkUri)
                                            context.unregisterReceiver(this)
                                        }
                                    }
                                }
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    context.registerReceiver(
                                        receiver,
                                        filter,
                                        // The completion broadcast comes from the system's download
                                        // provider, another app, so the receiver must be exported.
                                        Context.RECEIVER_EXPORTED
                                    )
                                } else {
                                    // Before Android 13 there is no export flag; the null
                                    // permission and null handler let any sender deliver and run
                                    // onReceive on the main thread.
                                    context.registerReceiver(receiver, filter, null, null)
                                }
                            }

                            override fun onUpdateIgnored() {
                                // Records that the user declined this offer.
                                updateOnline = true
                                Log.d("DEBUG", "Mise à jour ignorée")
                            }
                        })
                        if (!updateDialog.isAdded) {
                            updateDialog.show(fragmentManager, "loading_dialog")
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }.start()
        }

        /**
         * Without permission to install unknown apps, this only opens that setting for this
         * package and returns. Nothing here retries the install, so it has to be started again
         * afterwards.
         */
        fun installApk(context: Context, uri: Uri) {
            if (!context.packageManager.canRequestPackageInstalls()) {
                val intent: Intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                intent.data = "package:${context.packageName}".toUri()
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } else {
                // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI from
                // DownloadManager, and NEW_TASK is needed because context may not be an activity.
                val intent: Intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                context.startActivity(intent)
            }
        }

        /**
         * Dialog state: a single shared showLoading fragment, plus the message and confirm flag
         * held here.
         */
        private var updateOnline: Boolean = false
        /**
         * Null until initFragmentManager runs; while it is null, showLoadingDialog does nothing,
         * so errors raised earlier are not shown.
         */
        private var supportFragmentManager: FragmentManager? = null
        private val loading: showLoading = showLoading()
        private var textDialog: String = ""
        private var isConfirmDialog: Boolean = false

        fun initFragmentManager(fragmentManager: FragmentManager) {
            supportFragmentManager = fragmentManager
        }

        /**
         * Shows the shared loading dialog. If it is already added, it is dismissed and shown again
         * 500 ms later, since the same fragment instance cannot be shown while it is still added.
         */
        fun showLoadingDialog() {
            try {
                if (supportFragmentManager != null) {
                    if (loading.isAdded) {
                        dismissLoadingDialog()
                        Handler(Looper.getMainLooper()).postDelayed({
                            try {
                                supportFragmentManager?.let { fm -> loading.show(fm, "Loading_dialog") }
                            } catch (_: IllegalStateException) {
                                dismissLoadingDialog()
                            }
                        }, 500)
                    } else {
                        supportFragmentManager?.let { fm -> loading.show(fm, "Loading_dialog") }
                    }
                }
            } catch (_: IllegalStateException) {
                // Showing again would fail the same way, e.g. once the screen's state is saved.
                dismissLoadingDialog()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Does nothing when the dialog is not added, so it can be called before every show. A
         * failure here schedules the error dialog instead.
         */
        fun dismissLoadingDialog() {
            try {
                if (loading.isAdded) {
                    loading.dismiss()
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).postDelayed({
                    setTextDial("Unexpected error : " + e)
                    setConfirmDialog(true)
                    showLoadingDialog()
                }, 500)
            }
        }

        /**
         * Stores the dialog's message, which getDialText returns; each error path sets it together
         * with the confirm flag before showing the dialog.
         */
        fun setTextDial(newText: String) {
            textDialog = newText
        }

        /**
         * Stores whether the dialog asks for confirmation; getConfirmDialog returns it.
         */
        fun setConfirmDialog(newVal: Boolean) {
            isConfirmDialog = newVal
        }

        fun getDialText(): String = textDialog

        fun getConfirmDialog(): Boolean = isConfirmDialog

        /**
         * Uses the application context so that the LogManager does not keep an activity alive.
         */
        fun initLog(context: Context) {
            logManager = LogManager(context.applicationContext)
        }

        /**
         * With replace true, deleteLog runs before addLog, so the message is added after the
         * existing log has been deleted.
         */
        fun log(message: String, replace: Boolean = false) {
            try {
                if (!replace) {
                    logManager.addLog(message)
                } else {
                    logManager.deleteLog()
                    logManager.addLog(message)
                }
            } catch (e: Exception) {
                dismissLoadingDialog()
                Handler(Looper.getMainLooper()).postDelayed({
                    setTextDial("Unexpected error : " + e)
                    setConfirmDialog(true)
                    showLoadingDialog()
                }, 500)
            }
        }

        /**
         * Delegates to LogManager; any failure, including initLog never having run, ends in the
         * error dialog.
         */
        fun downloadLogs() {
            try {
                logManager.saveLogFileToDownloads()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Delegates to LogManager; failures, including a missing initLog, are shown in the error
         * dialog.
         */
        fun shareLogs() {
            try {
                logManager.shareLogFile()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Passes the name straight to LogManager; failures end in the error dialog.
         */
        fun setLogsFileName(name: String) {
            try {
                logManager.setFileName(name)
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Falls back to "Error", including when initLog was never called.
         */
        fun getLogsFileName(): String {
            return try {
                logManager.getFileName()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                "Error"
            }
        }

        /**
         * Returns an empty list when reading fails or initLog was never called.
         */
        fun getLogs(): List<String> {
            return try {
                logManager.getLogs()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                emptyList()
            }
        }

        /**
         * Delegates to LogManager; failures end in the error dialog.
         */
        fun deleteLog() {
            try {
                logManager.deleteLog()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Passes max straight to LogManager, which alone decides what it allows.
         */
        fun setLogsMaxLine(max: Int) {
            try {
                logManager.setMaxLine(max)
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
            }
        }

        /**
         * Returns 0 when the value cannot be read, including before initLog.
         */
        fun getLogsMaxLine(): Int {
            return try {
                logManager.getMaxLine()
            } catch (e: Exception) {
                dismissLoadingDialog()
                try {
                    Handler(Looper.getMainLooper()).postDelayed({
                        setTextDial("Unexpected error : " + e)
                        setConfirmDialog(true)
                        showLoadingDialog()
                    }, 500)
                } catch (_: IllegalStateException) {
                    dismissLoadingDialog()
                }
                0
            }
        }
    }
}
