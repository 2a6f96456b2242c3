/*
 * Keeps a single GATT link and turns its events into local broadcasts. initialize must run first,
 * or connect finds no adapter and returns false. connect stores the new link in the top-level
 * bluetoothGatt; the callback then reports the connection, discovers services, turns on
 * notifications of Helper's characteristic, and only after that reports services discovered. Each
 * notified value is broadcast as uppercase hex under EXTRA_DATA. A reported disconnection closes
 * the gatt, clears bluetoothGatt if it is still that link, and broadcasts the disconnection.
 */
package helper.bluetooth

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.UUID

import unnamed.Helper

// The link that Helper.writeCMD writes through, with the service and characteristic it used last.
var bluetoothGatt: BluetoothGatt? = null
var service: BluetoothGattService? = null
var characteristic: BluetoothGattCharacteristic? = null

/**
 * Bound service that holds the GATT link to one device and reports it to Helper.connectBLE's
 * receiver through LocalBroadcastManager.
 */
class BluetoothLeService : Service() {

    /**
     * Hands the running instance to a client bound in the same process, which can then call
     * initialize and connect on it directly.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BluetoothLeService = this@BluetoothLeService
    }

    private val binder: LocalBinder = LocalBinder()
    private var bluetoothAdapter: BluetoothAdapter? = null

    override fun onBind(intent: Intent): IBinder = binder

    fun initialize(): Boolean {
        // The adapter is null on a device without Bluetooth, and then this returns false.
        bluetoothAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        return bluetoothAdapter != null
    }

    fun connect(address: String): Boolean {
        // Without an adapter this returns false; getRemoteDevice throws IllegalArgumentException
        // for an address that is not a valid MAC string.
        val device: BluetoothDevice = bluetoothAdapter?.getRemoteDevice(address) ?: return false
        // autoConnect is false, so a direct connection is tried. true here only means the attempt
        // started; the outcome arrives later in onConnectionStateChange.
        bluetoothGatt = device.connectGatt(this, false, gattCallback)
        return true
    }

    // Ends the link; the gatt is closed once the disconnection is reported, so it is still sent.
    fun close() {
        bluetoothGatt?.disconnect()
    }

    private fun broadcast(action: String, data: ByteArray? = null) {
        val intent: Intent = Intent(action)
        // Each byte becomes two uppercase hex digits with no separator, so bytes 0xB9 and 0x00
        // give "B900".
        if (data != null) intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", data.joinToString("") { "%02X".format(it) })
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private val gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED")
                // Discovery starts at once, so onServicesDiscovered follows each connection.
                gatt.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt.close()
                // The comparison keeps a link opened by a later connect from being cleared.
                if (bluetoothGatt == gatt) bluetoothGatt = null
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")
            }
        }

        // Answers come back as notifications of Helper's characteristic, turned on here.
        @Suppress("DEPRECATION")
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val answers: BluetoothGattCharacteristic? = gatt.getService(Helper.serviceUUID)?.getCharacteristic(Helper.characteristicUUID)
            if (answers != null && gatt.setCharacteristicNotification(answers, true)) {
                val config: BluetoothGattDescriptor? = answers.getDescriptor(CLIENT_CONFIG)
                if (config != null) {
                    config.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    if (gatt.writeDescriptor(config)) return
                }
            }
            // Reached when the service, characteristic or descriptor is missing or a step fails,
            // so listeners still go on, without notifications.
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        }

        // Commands are written only once notifications are on, so no answer is missed.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED")
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", value)
        }

        // Only devices below API 33 call this overload; it reads the value from the characteristic
        // instead of getting it as an argument.
        @Deprecated("Called below API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            broadcast("com.example.bluetooth.le.ACTION_DATA_AVAILABLE", characteristic.value)
        }
    }

    companion object {
        /**
         * This is the standard Bluetooth client characteristic configuration descriptor. Writing
         * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications, which
         * setCharacteristicNotification alone only enables on the phone.
         */
        private val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
