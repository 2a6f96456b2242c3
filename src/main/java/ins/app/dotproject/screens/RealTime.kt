package ins.app.dotproject.screens

import android.app.ActivityOptions
import android.bluetooth.le.ScanRecord
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import kotlinx.coroutines.launch
import unnamed.Helper
import unnamed.Helper.Companion.connectBLE
import unnamed.Helper.Companion.disconnectBLE
import unnamed.Helper.Companion.dismissLoadingDialog
import unnamed.Helper.Companion.initFragmentManager
import unnamed.Helper.Companion.isScanning
import unnamed.Helper.Companion.scanLeDevice
import unnamed.Helper.Companion.scanResults
import unnamed.Helper.Companion.setConfirmDialog
import unnamed.Helper.Companion.setInsets
import unnamed.Helper.Companion.setTextDial
import unnamed.Helper.Companion.showLoadingDialog
import unnamed.Helper.Companion.writeCMD

class RealTime : AppCompatActivity(), Helper.Companion.BleCallback {
    private var isFlag = false
    internal  val listDevice = mutableListOf<DeviceListInfo>()
    private val adapter = DeviceAdapter(this, listDevice)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment manager is registered first, so the helper's dialog calls can reach this
        // activity.
        initFragmentManager(supportFragmentManager)

        onBackPressedDispatcher.addCallback(this) {
            // A back press while the loading dialog is up closes only the dialog and keeps the
            // activity open.
            val existingDialog = supportFragmentManager.findFragmentByTag("Loading_dialog") as DialogFragment?
            if (existingDialog != null) {
                existingDialog.dismissAllowingStateLoss()
            }
            else{
                // While a scan runs, the same scan call as in onResume is made before the activity
                // finishes.
                if(isScanning()){
                    scanLeDevice(this@RealTime,true)
                }
                finish()
            }
        }

        setContentView(R.layout.real_time_layout)
        val rootView = findViewById<View>(R.id.rootview)
        setInsets(this,rootView,window, com.example.helper.R.color.olyntech_background,com.example.helper.R.color.olyntech_background)

        // ListView with Adapter for selected tag
        val listView = findViewById<ListView>(R.id.deviceList)
        listView.adapter = adapter

        // Coroutine to fill 'listDevice' with the scanned devices that belong to the selected tags
        lifecycleScope.launch {
            scanResults.collect { result ->
                var isEnroleName = false
                result.scanRecord?.let { scanRecord ->
                    val bleData = scanRecord.bytes
                    val deviceAddress = result.device.address
                    var beaconByte = ""
                    // Only devices whose address matches a selected tag are listed. Every other
                    // scan result is ignored.
                    if (!HelperVal.scanned_ble_tag.isNullOrEmpty()) {
                        val tag = HelperVal.scanned_ble_tag.firstOrNull { it.address == deviceAddress }
                        if (tag != null) {
                            try {
                                Log.w("HELLO","DEBUG")
                                // The first manufacturer-specific entry is used. Its hex character
                                // at index 17 is the low nibble of payload byte 8, and "0" there
                                // marks the name as enrolled. An empty list or a short payload
                                // throws IndexOutOfBoundsException, which leaves isEnroleName
                                // false and beaconByte empty.
                                beaconByte = parseBeaconBytes(bleData!!)[0]
                                isEnroleName = beaconByte.substring(17,18) == "0"
                            }catch(e: IndexOutOfBoundsException) {
                                isEnroleName = false
                            }
                            val name = HelperVal.scanned_ble_tag.firstOrNull{ it.address == deviceAddress }?.sn ?: "Unknow"
                            Log.w("HELLO","DEBUG : ${name}" )
                            // Check if already in list => replace value else add it
                            if(listDevice.any { it.name == name }){
                                // any() has just matched, so the loop always finds an index and
                                // existingIndex is never left at -1 when it is used.
                                var existingIndex = -1
                                for (i in listDevice.indices) {
                                    if (listDevice[i].name == name) {
                                        existingIndex = i
                                        break
                                    }
                                }
                                listDevice[existingIndex] = DeviceListInfo(deviceAddress,name,beaconByte,isEnroleName)
                            }else{
                                listDevice.add(DeviceListInfo(deviceAddress,name,beaconByte,isEnroleName))
                            }
                            updateAdapter()
                        }
                    }
                }
            }
        }

        val back  : ImageButton = findViewById(R.id.back)

        back.setOnClickListener {
            // The following Intent with the option ActivityOptions with a slide_in_left transition
            // kind of animation for transition between the current activity and the called.
            val intent = Intent(this, Tag::class.java)
            startActivity(intent, ActivityOptions.makeCustomAnimation(
                this,
                com.example.helper.R.anim.slide_in_left,
                com.example.helper.R.anim.slide_out_right
            ).toBundle())
            // The activity finishes after launching Tag, so back navigation does not return here.
            finish()
        }

        listView.setOnItemClickListener { parent, _, position, _ ->
            val selectedDevice = parent.getItemAtPosition(position) as DeviceListInfo
            // Call the showChooseDial
            showChooseDial(
                displayed = "Do you want to force references initialization ?",
                title = "Warning",
                oneChoice = false,
                tag = "Action",
                positiveStr = "Yes",
                negativeStr = "No"
            ) { isTrue, isPositive ->
                if (isPositive) {
                    // This activity is passed as the BLE callback, so connection, response and
                    // disconnection events come back to the overrides below.
                    connectBLE(this,this,selectedDevice.address,this)
                }
            }
        }
    }

    /**
     *  [onResume]
     *  It call immediately after onStart(), even when the activity has just been created(init).
     *  Also called when coming back to this activity.
     */
    override fun onResume() {
        super.onResume()
        dismissDialog()
        // The scan starts on every resume unless one is already running, so the list keeps
        // refreshing after returning to this screen.
        if(!isScanning()){
            scanLeDevice(this,true)
        }
        // Show the selected tag to scan on the list.
        updateTagList(HelperVal.scanned_ble_tag)
    }

    /**
     * [updateTagList]
     * Update the selected tags list on the screen.
     * Only the started tags are shown, each one with its name.
     * @param list the list of tags selected.
     */
    private fun updateTagList(list: List<HelperVal.Companion.TagBLE>) {
        // Find the LinearLayout for the started tags list
        val tagListView = findViewById<LinearLayout>(R.id.tagListView)
        // Views are cleared before rebuilding, so repeated resumes do not duplicate entries.
        tagListView.removeAllViews() // Clear the previous list if there is one
        for (tag in list) {
            if (tag.started) { // Check if the tag characteristic is at true
                val textView = TextView(this).apply {
                    text = tag.sn
                    textSize = 15f
                    setPadding(0, 8, 0, 8)
                }
                tagListView.addView(textView)
            }
        }
    }

    /**
     * [updateAdapter]
     * Notify the list tags status changed.
     */
    internal fun updateAdapter(){
        adapter.updateData()
    }

    /**
     * [parseBeaconBytes]
     * Parse all bytes and format the manufacturer specific data as hex strings.
     * @param beacon allow as input the ble beacon bytes.
     */
    @OptIn(ExperimentalStdlibApi::class)
    internal fun parseBeaconBytes(beacon: ByteArray): List<String> {
        val ret = mutableListOf<String>()
        var i: Int = 0
        var adLength = 0
        var adType = 0
        while (i < beacon.size){
            adLength = beacon[i].toInt() and 0xFF
            // A zero length byte marks the end of the significant advertising data, so any padding
            // after it is never parsed.
            if (adLength == 0)
                break
            // A lone length byte at the very end has no type byte to read, so parsing stops there.
            if (i + 1 >= beacon.size)
                break

            adType = beacon[i + 1].toInt() and 0xFF
            if (adType == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA){
                // The data of this AD structure ends before index i + 1 + adLength, because the
                // length byte counts the type byte but not itself. The copy skips the type byte
                // and the two-byte company identifier. For example, 05 FF 4C 00 AA BB gives
                // adLength 5 and copies indices i+4 up to i+6, which yields "aabb".
                if (i + 2 + (adLength - 1) <= beacon.size){
                    ret.add(beacon.copyOfRange(i + 4, i + 2 + (adLength - 1)).toHexString())
                }
            }
            // Jump to the next AD structure
            i = i + 1 + adLength
        }
        return ret
    }

    /**
     * [showChooseDial]
     * Show a popup asking a choice ( positive/negative).
     * @param displayed to choose between the R.string or the string itself.
     * @param tag argument used to format the string resource.
     * @param title the title of the popup.
     * @param oneChoice allow to define the number of possible choice accepted ( boolean).
     * @param onResult it's a callback triggered which depend on the choice ( boolean ).
     */
    private fun showChooseDial(
        displayed: Any,
        tag: String,
        oneChoice: Boolean,
        title: String,
        positiveStr: String,
        negativeStr: String,
        onResult: (Boolean, Boolean) -> Unit
    ) {
        val dialogView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val dialogText: TextView = dialogView.findViewById(com.example.helper.R.id.displayed)

        // Try converting 'displayed' into an Integer. If successful, use getString(resId).
        // If not, fallback to displayed.toString() as a String.
        dialogText.text =  if (displayed.toString().toIntOrNull() != null) {
            getString(Integer.parseInt(displayed.toString()), tag)
        } else {
            displayed.toString()
        }

        // The single-button variant reports true as the first callback argument. The two-button
        // variant always reports false.
        if (oneChoice){
            val alertDialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positiveStr) { _, _ ->
                    onResult(true,true) // response + positive result.
                }
                .create()
            alertDialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            alertDialog.show()
            return
        }
        val alertDialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dialogView)
            .setPositiveButton(positiveStr) { _, _ ->
                onResult(false, true) // response + positive result.
            }
            .setNegativeButton(negativeStr) { _, _ ->
                onResult(false, false) // response + negative result.
            }
            .create()
        alertDialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        alertDialog.show()
    }

    /**
     * [showDialog]
     * Show a Loading Dialog.
     * @param msg the message needed on the screen.
     * @param needConfirm whether the dialog needs a confirmation.
     * @param timeout dismiss the dialog automatically after 5 seconds.
     */
    private fun showDialog(msg: String, needConfirm: Boolean = false, timeout: Boolean = false) {
        try {
            // Any previous loading dialog is dismissed first, so only one is shown at a time.
            dismissDialog()
            setConfirmDialog(needConfirm)
            setTextDial(msg)
            showLoadingDialog()
            // Timeout check to avoid infinite dialog show.
            if (timeout){
                // The dialog is dismissed after 5000 ms only if it is still present under the
                // "Loading_dialog" tag. Otherwise nothing happens.
                Handler(Looper.getMainLooper()).postDelayed({
                    val existingDialog = supportFragmentManager.findFragmentByTag("Loading_dialog") as DialogFragment?
                    if (existingDialog != null) {
                        existingDialog.dismissAllowingStateLoss()
                    }
                }, 5000)
            }
        } catch (e: IllegalStateException) {
            Log.e("ERROR", e.toString())
        }
    }

    /**
     * [dismissDialog]
     * Stop the Loading Dialog.
     */
    private fun dismissDialog() {
        dismissLoadingDialog()
    }

    override fun onBLEResponseReceived(response: String) {
        dismissDialog()
        // Responses starting with "B4" carry their status in the next two hex characters. For
        // example, "B400..." means started and "B4FF..." means error. Any other response only
        // dismisses the loading dialog.
        if(response.uppercase().take(2) == "B4"){
            val status = response.uppercase().take(4).takeLast(2)
            if(status == "00"){
                Log.w("Answer 00",response)
                disconnect()
                showDialog("References initialization Started : "+response,true,false)
            }else if( status == "FF"){
                Log.w("Answer FF",response)
                // isFlag is set before disconnecting so that onBLEDisConnected skips the
                // "Finished" dialog after an error.
                flagDisconnect()
                showChooseDial(
                    displayed = "References initialisation Error : " + response,
                    title = "Warning error",
                    oneChoice = true,
                    tag = "Error",
                    positiveStr = "Confirm",
                    negativeStr = ""
                ) { isTrue, isPositive ->

                }
            }
        }
    }

    override fun onBLEConnected(isConnected: Boolean) {
        Log.w("isConnected",isConnected.toString())
        // The command is sent as soon as the connection is reported. Its answer arrives in
        // onBLEResponseReceived.
        writeCMD("340000")

    }
    override fun onBLEDisConnected(isConnected: Boolean) {
        dismissDialog()
        // A disconnect that follows an error response does not show the completion message; the
        // flag is then cleared for the next run.
        if(!isFlag) {
            showDialog("Force References Initialization Finished !", true, false)
        }
        isFlag = false
    }
    private fun flagDisconnect(){
        isFlag = true
        disconnectBLE()
    }

    private fun disconnect(){
        disconnectBLE()
    }
}
