/*
 * Drives a BLE hub from one screen: it connects, sends hex commands, parses the hex answers,
 * counts tags from the hub's beacon advertisements and shows each tag's state. The buttons and
 * onResume open a connection; onBLEConnected picks the first command from the errorWatching,
 * control_from_tag and connect_after_check flags. onBLEResponseReceived dispatches on the answer's
 * prefix and either writes the next command or disconnects. After a 500 ms delay,
 * onBLEDisConnected shows an error, starts the beacon watch or reports completion.
 * startBeaconWatch reads Helper.scanResults until the expected count or a timeout, then reconnects
 * through the same path. All steps share the global HelperVal flags and this activity's boolean
 * fields, and they rely on them being set in that order.
 */
package ins.app.dotproject.screens

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.addCallback
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import unnamed.Helper
import unnamed.Helper.Companion.BleCallback
import unnamed.Helper.Companion.connectBLE
import unnamed.Helper.Companion.disconnectBLE
import unnamed.Helper.Companion.dismissLoadingDialog
import unnamed.Helper.Companion.getScannedDevices
import unnamed.Helper.Companion.initFragmentManager
import unnamed.Helper.Companion.isScanning
import unnamed.Helper.Companion.scanLeDevice
import unnamed.Helper.Companion.setConfirmDialog
import unnamed.Helper.Companion.setInsets
import unnamed.Helper.Companion.setTextDial
import unnamed.Helper.Companion.showLoadingDialog
import unnamed.Helper.Companion.writeCMD

/**
 * Registers itself as the BleCallback in every connectBLE call, so Helper's connection events and
 * answers arrive in the three on-methods below.
 */
class ControlTag : AppCompatActivity(), BleCallback {

    /**
     * Set when a beacon watch ends with too many tags or a timeout. onBLEConnected and the 8402
     * branch then write "39" instead of going on with the install chain. Each button press clears
     * it.
     */
    private var errorWatching = false
    /**
     * Stops onResume from opening more than one automatic connection. Only onCreate resets it, so
     * later resumes of the same instance only refresh the UI.
     */
    private var isRunning = false
    private var isFinished = false
    /**
     * Loaded from the "toastValue" preference. When true, each matching beacon payload is shown in
     * hex in a toast.
     */
    private var needToast = false
    private var isFlag = false
    private var isConnect = false
    /**
     * Set before ScanSettings opens, so the following onResume only reloads preferences; that
     * resume clears it again.
     */
    private var noResume = false
    private var isResetParam = false
    private var isManualWatch = false

    private var isWatching = false

    /**
     * Rebuilt from every valid B9 answer. It is cleared before it is refilled, so it holds only
     * the latest list.
     */
    private val readDeviceList = mutableListOf<TagBLE>()

    /**
     * Four hex digits taken from the saved "scanSeq" integer in loadValue.
     */
    private var scanSEQ: String = "000A"
    /**
     * Seconds of beacon watching. loadValue overwrites this 12 with the saved value, or with 120
     * when none is saved, which gives a 120000 ms watch.
     */
    private var timeoutMulti: Int = 12

    private lateinit var rootView: ConstraintLayout

    private lateinit var tagList: ScrollView
    private lateinit var text: LinearLayout
    private lateinit var tagListView: LinearLayout

    private lateinit var beaconWatching: Button
    private lateinit var progressBarLayout: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView

    private lateinit var install: Button
    private lateinit var readList: Button
    private lateinit var quit: Button
    private lateinit var settings: ImageView

    /**
     * Wires the views and buttons. Every action button resets progress and errorWatching before it
     * starts, so a new run never inherits the result of an earlier watch.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Passes the fragment manager to Helper before any of its loading dialogs is shown.
        initFragmentManager(supportFragmentManager)

        // Back first closes the loading dialog, found by the same "Loading_dialog" tag that
        // showDialog uses. Only when no dialog is open does it call scanLeDevice with true while a
        // scan is running, and then finish.
        onBackPressedDispatcher.addCallback(this) {

            val loadingDial = supportFragmentManager.findFragmentByTag("Loading_dialog") as DialogFragment?
            if (loadingDial != null) {
                loadingDial.dismissAllowingStateLoss()
            } else {
                if (isScanning()) {
                    scanLeDevice(this@ControlTag, true)
                }
                finish()
            }

        }

        setContentView(R.layout.control_tag_layout)
        isRunning = false
        isFinished = false
        isFlag = false
        errorWatching = false
        isResetParam = false
        isManualWatch = false
        isWatching = false

        rootView = findViewById(R.id.rootview)
        setInsets(this, rootView, window, com.example.helper.R.color.olyntech_background, com.example.helper.R.color.olyntech_background)

        tagList = findViewById(R.id.tagList)
        text = findViewById(R.id.text)
        tagListView = findViewById(R.id.tagListView)

        beaconWatching = findViewById(R.id.beaconWatching)
        progressBarLayout = findViewById(R.id.progressBarLayout)
        progressBar = findViewById(R.id.progressBar)
        progressText = findViewById(R.id.progressText)

        install = findViewById(R.id.install)
        readList = findViewById(R.id.readList)
        quit = findViewById(R.id.quit)

        // Watches without connecting first. With control_from_tag false, the reconnect after the
        // watch makes onBLEConnected write "39". Both install branches of onBLEDisConnected are
        // then skipped.
        beaconWatching.setOnClickListener {
            isManualWatch = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            errorWatching = false
            HelperVal.control_from_tag = false
            startBeaconWatch(
                targetDeviceName = HelperVal.scanned_master_ble_mac,
                totalExpected = HelperVal.scanned_ble_tag.size
            )
        }

        // Starts the install chain. control_from_tag is true and connect_after_check false, so
        // onBLEConnected writes the RTC command. The answers then go 9100, 9700, 9701, 8301/1E0D
        // and 8402, and that last one disconnects. onBLEDisConnected then starts the watch and
        // sets connect_after_check, so the next connection only reads the list.
        install.setOnClickListener {
            isManualWatch = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            errorWatching = false
            HelperVal.control_from_tag = true
            HelperVal.connect_after_check = false
            connectBLE(this, this, HelperVal.scanned_master_ble_mac, this)
        }

        // Reads the list only: onBLEConnected writes "39", and a valid B9 answer fills the rows
        // and disconnects. With control_from_tag false, that disconnect produces nothing more
        // unless isFlag was set.
        readList.setOnClickListener {
            isManualWatch = false
            updateProgress(0, HelperVal.scanned_ble_tag.size)
            errorWatching = false
            HelperVal.control_from_tag = false
            connectBLE(this, this, HelperVal.scanned_master_ble_mac, this)
        }

        // control_from_tag lives in HelperVal, so it still reflects the last button used when
        // choosing which screen to return to.
        quit.setOnClickListener {

            val optionsControl = ActivityOptions.makeCustomAnimation(
                this,
                com.example.helper.R.anim.slide_in_bottom,
                com.example.helper.R.anim.slide_out_top
            )
            if (HelperVal.control_from_tag){
                startActivity(Intent(this, Tag::class.java),optionsControl.toBundle())
            } else {
                startActivity(Intent(this, Master::class.java),optionsControl.toBundle())
            }
            finish()
        }

        settings = findViewById(R.id.settings)
        // Marks the trip to settings so the resume on return does not reconnect or redraw.
        settings.setOnClickListener {
            noResume = true
            startActivity(Intent(this, ScanSettings::class.java))
        }

    }

    /**
     * Reloads preferences on every resume. Except on return from settings, it redraws the hub
     * label and tag rows and connects to the hub once, if its name is among the scanned devices.
     */
    override fun onResume() {

        super.onResume()
        loadValue()

        if (!noResume){

            dismissDialog()
            val masterText: TextView = findViewById(R.id.masterBLE)
            // An empty scanned_master name shows "Not Scanned" in the label.
            masterText.text = if (HelperVal.scanned_master == "") {
                getString(R.string.hub_ble_info,"Not Scanned")
            } else {
                getString(R.string.hub_ble_info, HelperVal.scanned_master)
            }
            updateTagList(HelperVal.scanned_ble_tag)

            // The hub is matched by name. The address of the first device with that name becomes
            // scanned_master_ble_mac, which every later connectBLE and the beacon filter use.
            val scanResult = getScannedDevices().any { result ->
                result.name == HelperVal.scanned_master }
            if (scanResult){
                if (!isRunning){
                    isRunning = true
                    val scanBLE = getScannedDevices().find { result ->
                        result.name == HelperVal.scanned_master }
                    HelperVal.scanned_master_ble_mac = scanBLE?.address ?: "unknown"
                    connectBLE(this, this, HelperVal.scanned_master_ble_mac, this)
                }
            } else {

                // When the hub is not among the scanned devices, no connection is tried and the
                // user must confirm the message.
                showDialog("This Hub BLE is not scanned yet.", true)

            }

        } else {
            noResume = false
        }

    }

    private fun loadValue() {

        val savedValue = getSharedPreferences("savedInstance",MODE_PRIVATE)
        // Converts with toString(16), which gives lowercase digits, and padStart, which never
        // truncates. The default 10 becomes "000a", 255 becomes "00ff", and 70000 stays five
        // digits as "11170".
        scanSEQ = savedValue.getInt("scanSeq", 10).toString(16).padStart(4, '0')
        // Stored in seconds; startBeaconWatch multiplies it by 1000 for its default timeout.
        timeoutMulti = savedValue.getInt("multiTimeout", 120)
        needToast = savedValue.getBoolean("toastValue", false)

    }

    /**
     * Rebuilds every row from scratch. Each row is the tag's sn followed by two circles, one for
     * started and one for installed, each green when true and red otherwise.
     */
    private fun updateTagList(deviceList: List<TagBLE>) {

        tagListView.removeAllViews()

        deviceList.forEach { update ->
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    // LayoutParams has no setPadding, so this call resolves to the row
                    // LinearLayout. The 8 is in raw pixels, not dp.
                    setPadding(0, 8, 0, 8)
                }
                gravity = Gravity.CENTER_VERTICAL
            }
            val text1 = TextView(this).apply {
                text = update.sn
                textSize = 20f
            }
            // Sizes are dp values multiplied by density. At density 2.0, a circle is 70 px and the
            // margins are 60 px and 150 px.
            val density = resources.displayMetrics.density
            val circle1 = View(this).apply {
                layoutParams = LinearLayout.LayoutParams((35 * density).toInt(), (35 * density).toInt()).apply {
                    marginStart = (30 * density).toInt()
                }
                if (update.started){
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.olyntech_green))
                    }
                } else {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.red))
                    }
                }
            }
            val circle2 = View(this).apply {
                layoutParams = LinearLayout.LayoutParams((35 * density).toInt(), (35 * density).toInt()).apply {
                    marginStart = (75 * density).toInt()
                }
                if (update.installed){
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.olyntech_green))
                    }
                } else {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.red))
                    }
                }
            }
            layout.addView(text1)
            layout.addView(circle1)
            layout.addView(circle2)
            tagListView.addView(layout)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun updateDeviceList(data: List<TagBLE>) {
        updateTagList(data)
    }

    /**
     * Closes the loading dialog first, then branches on the first two characters in uppercase.
     */
    override fun onBLEResponseReceived(response: String) {

        dismissDialog()

        when(response.take(2).uppercase()){

            "B9" -> {
                // Device list answer received
                val devicesNumber = response.take(6).takeLast(4).toInt(16)
                val finalResponse = response.substring(6, response.length)

                // A truncated payload leaves a short last chunk, which is only caught when the
                // number of chunks differs from the announced count.
                val devices = finalResponse.chunked(10)
                if (devices.size != devicesNumber) {
                    showDialog("Error during device list reading : $response", false, false)
                } else {

                    readDeviceList.clear()

                    devices.forEach {

                        val ble = it.take(8).uppercase()
                        val beaconState = it.takeLast(2).toInt(16) != 0
                        // Builds each entry from the uppercase 8-character id and the nonzero
                        // state flag; the other arguments are fixed.
                        val device = TagBLE("", ble, "", true, beaconState)
                        readDeviceList.add(device)
                    }
                    updateDeviceList(readDeviceList)
                    // Uses the plain disconnect, without isFlag, so onBLEDisConnected follows its
                    // normal branches.
                    disconnect()
                }
            }

            "BA" -> {
                // Characters 2 and 3 carry the status. 00 disconnects normally, FE and FF
                // disconnect with an error, and any other value leaves the connection open.
                when(response.uppercase().take(4).takeLast(2)){

                    "00" -> {
                        isFinished = true
                        disconnect()
                    }

                    "FE" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Error, too much devices : $response",
                            "Error",
                            "Warning Error"
                        ) { _, _ -> }
                    }

                    "FF" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Error wrong request format : $response",
                            "Error",
                            "Warning Error"
                        ) { _, _ -> }
                    }

                }
            }

            else -> {
                // Every answer that is not B9 or BA is matched on its first four characters.
                when(response.uppercase().take(4)){

                    "8301" -> {

                        // Characters 4 to 7 select the sub-answer; any other sub-code is ignored
                        // and the connection stays open.
                        when(response.uppercase().take(8).takeLast(4)){

                            "1E0D" -> { // Send the scanned tag list

                                Log.w("POPUL LIST","POPUL LIST")
                                Log.w("CELL SN", response.uppercase().take(18).takeLast(8))
                                // The count is written as four lowercase hex digits: 3 tags give
                                // "0003" and 26 give "001a". The sn values follow with no
                                // separator, as in "3A0002" + sn1 + sn2.
                                val sensorNumber = HelperVal.scanned_ble_tag.size.toString(16).padStart(4, '0')

                                val line = "3A" + sensorNumber + HelperVal.scanned_ble_tag.joinToString(""){ it.sn }
                                writeCMD(line)

                            }

                            "1EFF" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Error during destination Master writing : $response",
                                    "Error",
                                    "Warning Error"
                                ) { _, _ -> }
                            }
                            else -> {}
                        }
                    }

                    // RTC update answer
                    "91FF" -> {
                        flagDisconnect()
                        showChooseDial(
                            "RTC update failed : $response",
                            "Warning",
                            "Warning"
                        ) { _, _ -> }
                    }

                    // Installation start
                    "9100" -> {
                        // A 9100 answer is followed by command "17", and its status answers arrive
                        // as 9700.
                        dismissDialog()
                        showDialog("Installation started...")
                        writeCMD("17")
                    }

                    // Installation status
                    "9700" -> {

                        // Characters 4 and 5 carry the status. 00 only updates the message, and
                        // every other listed code disconnects with an error.
                        when(response.uppercase().take(6).takeLast(2)){

                            "00" -> {
                                dismissDialog()
                                showDialog("Installation in progress...")
                            }

                            "01" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Installation stopped : $response",
                                    "Install",
                                    "Warning Install"
                                ) { _, _ -> }
                            }

                            "FC" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Device already install : $response",
                                    "Install",
                                    "Warning Install"
                                ) { _, _ -> }
                            }

                            "FD" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Installation request rejected : $response",
                                    "Install",
                                    "Warning Install"
                                ) { _, _ -> }
                            }

                            "FE" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Installation already running or stopped : $response",
                                    "Install",
                                    "Warning Install"
                                ) { _, _ -> }
                            }

                            "FF" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Error in request format : $response",
                                    "Error",
                                    "Warning Error"
                                ) { _, _ -> }
                            }
                        }
                    }

                    // Installation result
                    "9701" -> {

                        when(response.uppercase().take(6).takeLast(2)){

                            "00" -> {
                                dismissDialog()
                                showDialog("Installation finished")
                                // After a successful result, "03011E0D" is written, and the
                                // 8301/1E0D branch above answers it by sending the tag list.
                                writeCMD("03011E0D")
                            }

                            "FF" -> {
                                flagDisconnect()
                                // If the disconnect is then reported, the error dialog from
                                // onBLEDisConnected replaces this message, because showDialog
                                // dismisses the current dialog first.
                                showDialog(
                                    "Installation finished, at least one required network not connected...",
                                    true
                                )
                            }
                        }

                    }

                    "8402" -> {

                        // Characters 4 to 11 are split into two status codes. For "840282002300",
                        // the answer is "82002300": "8200" goes to the first check and "2300" to
                        // the second. Both checks always run.
                        val answer = response.uppercase().take(12).takeLast(8)

                        when (answer.take(4)) {

                            "82FF" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Error during SNF_EN Param writing : $response",
                                    "Error",
                                    "Warning Error"
                                ) { _, _ -> }
                            }

                            "8200" -> {
                                //  Nothing to do
                            }
                        }

                        when (answer.takeLast(4)) {

                            "23FF" -> {
                                flagDisconnect()
                                showChooseDial(
                                    "Error during BLE Scan SEQ Param writing : $response",
                                    "Error",
                                    "Warning Error"
                                ) { _, _ -> }
                            }

                            "2300" -> {
                                //  Nothing to do
                            }
                        }

                        // With no watch error and before the post-install check, the disconnect
                        // lets onBLEDisConnected start the beacon watch. Otherwise "39" is written
                        // to read the device list.
                        if (!errorWatching && !HelperVal.connect_after_check) {

                            isFinished = true
                            disconnect()

                        } else {

                            writeCMD("39")
                        }
                    }

                    else -> {
                        // Any unrecognised prefix disconnects with isFlag set, so the error path
                        // handles it.
                        flagDisconnect()
                        showChooseDial(
                            "Unexpected answer received : $response",
                            "Unexpected",
                            "Warning Unexpected"
                        ) { _, _ -> }
                    }
                }

            }

        }

    }

    @SuppressLint("SetTextI18n")
    override fun onBLEConnected(isConnected: Boolean) {
        dismissDialog()

        when {

            errorWatching -> {
                writeCMD("39")
            }
            !HelperVal.control_from_tag -> {
                writeCMD("39")
            }
            HelperVal.control_from_tag && !HelperVal.connect_after_check -> {
                writeCMD(HelperVal.rtcHex())
            }
            HelperVal.control_from_tag && HelperVal.connect_after_check -> {
                writeCMD("39")
            }
        }

    }

    /**
     * A false report shows the unreachable message at once. Otherwise the reaction waits 500 ms on
     * the main looper, and the branches are then checked in order.
     */
    override fun onBLEDisConnected(isConnected: Boolean) {

        dismissDialog()

        if (!isConnected){
            showDialog("Device not reachable !", true)
            return
        }

        Handler(Looper.getMainLooper()).postDelayed({
            when {
                // isFlag is set by flagDisconnect on any error answer and takes priority over the
                // install flow. It is cleared once its disconnect is reported.
                isFlag -> {
                    isFlag = false
                    if (isConnected) {
                        isConnect = false
                        showDialog("Error during installation", true)
                    }
                }
                // Setting connect_after_check before the watch makes the reconnect after the watch
                // read the list instead of starting the install again.
                HelperVal.control_from_tag && !HelperVal.connect_after_check -> {
                    if (isConnected) {
                        isConnect = false
                        HelperVal.connect_after_check = true
                        startBeaconWatch(
                            targetDeviceName = HelperVal.scanned_master_ble_mac,
                            totalExpected = HelperVal.scanned_ble_tag.size
                        )
                    }
                }
                // Second disconnect of the install flow. The finished message appears unless
                // isResetParam is true.
                HelperVal.control_from_tag && HelperVal.connect_after_check -> {
                    if (isConnected) {
                        isConnect = false
                        if (!isResetParam){
                            showDialog("Installation and Control Finished !", true)
                        }
                    }
                }
            }
        },500)

    }

    /**
     * Disables the controls, shows progress, then runs a one-second countdown and a scan collector
     * inside lifecycleScope, so both stop when the activity is destroyed. targetDeviceName is
     * compared with the advertiser's address. The default timeoutMs of 120 × 1000 = 120000 ms
     * shows "02:00".
     */
    @SuppressLint("SetTextI18n")
    @OptIn(ExperimentalStdlibApi::class)
    private fun startBeaconWatch(
        targetDeviceName: String,
        totalExpected: Int,
        timeoutMs: Long = timeoutMulti * 1000L
    ) {
        stateOfButton(false)
        // Only a call that finds the progress layout hidden resets the text and hides the watch
        // button; otherwise the current text is kept.
        if (progressBarLayout.visibility != View.VISIBLE) {

            progressBarLayout.visibility = View.VISIBLE
            progressText.text = getString(R.string.watch_beacon, 0,totalExpected)
            beaconWatching.visibility = View.GONE
        }

        // Negative times are clamped to zero. For example, 125000 ms gives 125 s, which is shown
        // as "02:05".
        fun formatTime(ms: Long): String {
            val totalSeconds = (ms / 1000).coerceAtLeast(0)
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }

        val timeText = findViewById<TextView>(R.id.timeText)

        lifecycleScope.launch {
            var lastLoggedCount = 0

            // Countdown shown while the beacons are watched
            val watchJob = launch(Dispatchers.Main) {
                val startTime = System.currentTimeMillis()

                while (true) {
                    val elapsed = System.currentTimeMillis() - startTime
                    val remaining = (timeoutMs - elapsed).coerceAtLeast(0L)

                    timeText.text = getString(R.string.timeout_in_s, formatTime(remaining))

                    if (remaining <= 0L) break

                    delay(1000L)
                }
            }

            // The timeout cancels the collection, and its null result is ignored; the outcome is
            // judged only by lastLoggedCount.
            withTimeoutOrNull(timeoutMs) {
                // The loading dialog removes itself after the same time as the watch.
                showDialog("Watching for device...", true, true, timeoutMs)

                // takeWhile tests each new emission, so collection stops at the first
                // advertisement after the count reaches totalExpected, or at the timeout. With
                // totalExpected 0 the count already matches, so the outcome is "All devices
                // found".
                Helper.scanResults
                    .takeWhile { lastLoggedCount < totalExpected }
                    .collect { scanResult ->

                        if (scanResult.device.address != targetDeviceName) return@collect

                        // Results are skipped while the BLUETOOTH permission is not granted.
                        if (ActivityCompat.checkSelfPermission(
                                this@ControlTag,
                                Manifest.permission.BLUETOOTH
                            ) != PackageManager.PERMISSION_GRANTED
                        ) return@collect

                        val scanRecord = scanResult.scanRecord ?: return@collect

                        // Only advertisements that carry manufacturer data under this id are used.
                        val beaconData = scanRecord.getManufacturerSpecificData(0x1409)
                            ?: return@collect

                        if (needToast) {
                            Toast.makeText(
                                this@ControlTag,
                                "data : ${beaconData.toHexString()}",
                                Toast.LENGTH_LONG
                            ).show()
                        }

                        // The count is big-endian in bytes 12 and 13. Masking with 0xFF keeps
                        // bytes unsigned, so 0x01 and 0x02 give 258, and a byte of -1 counts as
                        // 255.
                        if (beaconData.size != 14) return@collect

                        val currentBeaconCount =
                            ((beaconData[12].toInt() and 0xFF) shl 8) or
                                    (beaconData[13].toInt() and 0xFF)

                        // Progress changes only when the count changes, and a lower count is
                        // accepted too.
                        if (currentBeaconCount != lastLoggedCount) {
                            lastLoggedCount = currentBeaconCount
                            updateProgress(currentBeaconCount, totalExpected)
                        }
                    }
            }

            watchJob.cancel()
            stateOfButton(true)

            when{
                // The reconnect happens only after the user confirms. An exact count reconnects
                // with errorWatching unchanged. Too many tags or a timeout sets errorWatching
                // first, so onBLEConnected writes "39".
                lastLoggedCount == totalExpected -> {
                    showChooseDial(
                        "All devices found",
                        "All devices",
                        "Information") { _, _ ->

                        if (progressBarLayout.visibility == View.VISIBLE) {
                            progressBarLayout.visibility = View.GONE
                            beaconWatching.visibility = View.VISIBLE
                        }

                        connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                    }
                }

                lastLoggedCount > totalExpected -> {
                    showChooseDial(
                        "Too much devices found",
                        "Too much devices",
                        "Information") { _, _ ->

                        if (progressBarLayout.visibility == View.VISIBLE) {
                            progressBarLayout.visibility = View.GONE
                            beaconWatching.visibility = View.VISIBLE
                        }

                        errorWatching = true
                        connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                    }
                }

                else -> {
                    showChooseDial(
                        "Timeout : $lastLoggedCount/$totalExpected devices found",
                        "Timeout",
                        "Warning Timeout") { _, _ ->

                        if (progressBarLayout.visibility == View.VISIBLE) {
                            progressBarLayout.visibility = View.GONE
                            beaconWatching.visibility = View.VISIBLE
                        }

                        errorWatching = true
                        connectBLE(this@ControlTag, this@ControlTag, HelperVal.scanned_master_ble_mac, this@ControlTag)
                    }
                }

            }
        }

    }


    /**
     * Orange with enabled controls, or gray with disabled ones, applied to three buttons and the
     * settings icon. beaconWatching is left alone because it is hidden during a watch.
     */
    @SuppressLint("DiscouragedApi")
    private fun stateOfButton(state: Boolean) {

        val color = if (state) {
            ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.olyntech_orange)
        } else {
            ContextCompat.getColor(this@ControlTag, com.example.helper.R.color.olyntech_gray)
        }

        install.setBorderColor(color)
        readList.setBorderColor(color)
        quit.setBorderColor(color)

        settings.imageTintList = ColorStateList.valueOf(color)

        install.isEnabled = state
        readList.isEnabled = state
        quit.isEnabled = state
        settings.isEnabled = state

    }

    /**
     * Does nothing unless the background is a RippleDrawable whose layer 0 is a GradientDrawable.
     * The 3 dp default at density 2.75 gives 8 px, because 8.25 is truncated.
     */
    private fun Button.setBorderColor(
        @ColorInt color: Int,
        strokeDp: Int = 3
    ) {
        (background as? RippleDrawable)?.let { ripple ->
            val gradient = ripple.getDrawable(0) as? GradientDrawable
            gradient?.let { shape ->
                val px = (strokeDp * context.resources.displayMetrics.density).toInt()
                // mutate keeps the stroke change from reaching other views that share the same
                // drawable state.
                shape.mutate()
                shape.setStroke(px, color)
            }
        }
    }

    /**
     * The bar is capped at total while the text shows the raw count, so 7 found of 5 shows a full
     * bar and "7/5".
     */
    private fun updateProgress(found: Int, total: Int) {
        progressBar.max = total
        progressBar.progress = found.coerceAtMost(total)
        progressText.text = this.getString(R.string.watch_beacon, found, total)
    }

    /**
     * A message that parses as an integer is used as a string resource formatted with master; any
     * other message is shown as it is. With one choice, confirm calls onResult(true, true). With
     * two choices, positive gives (false, true) and negative (false, false).
     */
    @SuppressLint("UseKtx")
    private fun showChooseDial(
        message: Any,
        master: String,
        title: String,
        oneChoice : Boolean = true,
        positive: String = "Confirm",
        negative: String = "Cancel",
        onResult: (confirm: Boolean, finished: Boolean) -> Unit
    ) {
        val itemView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val text = itemView.findViewById<TextView>(com.example.helper.R.id.displayed)

        if (message.toString().toIntOrNull() != null) {
            text.text = this.getString(message.toString().toInt(), master)
        } else {
            text.text = message.toString()
        }

        if (oneChoice){
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(itemView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(true, true)
                }.create()

            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()

        }  else {

            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(itemView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(false, true)
                }
                .setNegativeButton(negative) { _, _ ->
                    onResult(false, false)
                }
                .create()

            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()

        }

    }

    /**
     * Closes any open dialog, sets up Helper's dialog and shows it. With timeout, the dialog is
     * dismissed by tag after time ms. If any step throws IllegalStateException, it is logged and
     * no dialog appears.
     */
    private fun showDialog(msg: String, needConfirm: Boolean = false, timeout: Boolean = false, time: Long = 5000) {
        try {
            dismissDialog()
            setConfirmDialog(needConfirm)
            setTextDial(msg)
            showLoadingDialog()
            if (timeout) {
                Handler(Looper.getMainLooper()).postDelayed({
                    val loadingDial = supportFragmentManager.findFragmentByTag("Loading_dialog") as DialogFragment?
                    loadingDial?.dismissAllowingStateLoss()
                }, time)
            }
        } catch (e: IllegalStateException) {
            Log.e("ERROR", e.toString())
        }
    }

    /**
     * isFlag must be set before the disconnect so the delayed handler in onBLEDisConnected sees
     * it.
     */
    private fun flagDisconnect(){
        isFlag = true
        disconnectBLE()
    }

    /**
     * The plain disconnect leaves isFlag untouched, so onBLEDisConnected follows the normal flow.
     */
    private fun disconnect(){
        disconnectBLE()
    }

    private fun dismissDialog(){
        dismissLoadingDialog()
    }
}
