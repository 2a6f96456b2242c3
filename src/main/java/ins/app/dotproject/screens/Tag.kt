/*
 * Drives the setup of BLE tags: a tag serial arrives through HelperVal (for example from QrScan),
 * is matched by name against Helper's scanned devices, and is connected to only when its type is
 * "33". Once connected, the reply handler walks a fixed sequence: RTC write, then a label dialog,
 * then the label command, then the hub's MAC as destination, then "17"; the force-references
 * button instead sends "340000" and expects a "B4" reply. HelperVal's global fields carry the
 * scanned tag, hub and tag list between screens, while initInProgress and isFlag decide which
 * message follows a disconnect. Scanned devices are saved to a log file on pause and read back on
 * resume.
 */
package ins.app.dotproject.screens

import android.app.ActivityOptions
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.scan.QrScan

import org.json.JSONArray

import unnamed.Helper
import unnamed.Helper.Companion.BleCallback
import unnamed.InfoDevice

/**
 * Registers itself as the BLE callback in connectBLE, so the three on* overrides below receive
 * every connection event and reply for the tag being set up.
 */
class Tag : AppCompatActivity(), BleCallback {

    /**
     * True from initTag until the disconnect that ends a normal initialization; it makes
     * checkConnectionAfterDelay send the RTC command instead of "340000" and picks the "Finished"
     * message shown on disconnect.
     */
    private var initInProgress = false

    /**
     * Serial of the tag being initialized, saved at connection so the later "9100" reply can open
     * the label dialog for it.
     */
    private var tag = ""
    /**
     * Position of that tag in HelperVal.scanned_ble_tag, where the label typed in the dialog is
     * stored.
     */
    private var index = 0

    /**
     * Set only by flagDisconnect and cleared after the next reported disconnect.
     */
    private var isFlag = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Helper shows and looks up the "Loading_dialog" fragment used by showDialog and the back
        // handler, so it gets this activity's fragment manager before any dialog is shown.
        Helper.initFragmentManager(supportFragmentManager)

        this.onBackPressedDispatcher.addCallback(this) {

            // Back first closes an open loading dialog; only when none is shown does it leave the
            // screen.
            val frag = supportFragmentManager.findFragmentByTag("Loading_dialog")
            if (frag != null) {
                (frag as androidx.fragment.app.DialogFragment).dismissAllowingStateLoss()
            } else {
                // The same call is used in onResume to start a scan when none runs; here it is
                // made only while a scan is running, right before finishing.
                if (Helper.isScanning()) Helper.scanLeDevice(this@Tag, true)
                finish()
            }
        }


        setContentView(R.layout.tag_layout)

        // set the controling from tag flag
        HelperVal.control_from_tag = true
        // Both flags are set on every creation of this screen, before any button or BLE callback
        // can run.
        HelperVal.connect_after_check = false

        // use helper to set the screen UI correctly
        val rootView = findViewById<View>(R.id.rootview)
        Helper.setInsets(
            this, rootView, window, com.example.helper.R.color.olyntech_background,
            com.example.helper.R.color.olyntech_background
        )


        findViewById<ImageButton>(R.id.toQR).setOnClickListener {
            HelperVal.qr_device = 2
            startActivity(Intent(this, QrScan::class.java))
        }

        // set the tag SN from qr scan or others
        val snNTag = findViewById<TextView>(R.id.snScanned)

        // initialize tag
        findViewById<Button>(R.id.InitTag).setOnClickListener {
            initTag(HelperVal.scanned_tag)
        }

        // force references initialization
        findViewById<Button>(R.id.forceREF).setOnClickListener {
            // Clearing the flag makes the connection send "340000" instead of the RTC command, and
            // makes the disconnect report the force-references message. Unlike initTag, this path
            // does not check Helper.isConnected first.
            initInProgress = false
            val scanned = Helper.getScannedDevices().find { it.name == HelperVal.scanned_tag }
            if (scanned != null) connectTag(scanned.address)
            else {
                dismissDialog()
                showDialog("Tag not found !\nPlease retry later...", true)
            }
        }

        // if at least one tag is initialized and a hub is selected, we pass to next activity
        findViewById<Button>(R.id.endInit).setOnClickListener {
            finishInit()
        }


        // delete the tag list from the screen and from the memory
        findViewById<ImageButton>(R.id.deleteList).setOnClickListener {
            // Only the "Yes" answer matters; the first callback value is not used here.
            showChooseDial(
                "Are you sure you want to delete the list ?", "Warning", true,
                "Warning", "Yes", "No"
            ) { isOne, isYes ->
                if (isYes) {
                    // clear the list
                    HelperVal.scanned_ble_tag.clear()
                    // Clearing last_scanned_tag as well means a tag scanned again later is offered
                    // for initialization anew.
                    HelperVal.last_scanned_tag = ""
                    HelperVal.scanned_tag = ""
                    snNTag.text = getString(R.string.sn_tag_scanned, HelperVal.scanned_tag)
                    updateTagList(HelperVal.scanned_ble_tag)
                }
            }
        }

        // move to previous screen with Smooth Transitions
        findViewById<ImageButton>(R.id.back).setOnClickListener {
            val options = ActivityOptions.makeCustomAnimation(
                this, com.example.helper.R.anim.slide_in_left,
                com.example.helper.R.anim.slide_out_right
            )
            startActivity(Intent(this, Master::class.java), options.toBundle())
            finish()
        }

        findViewById<ImageButton>(R.id.next).setOnClickListener {
            val options = ActivityOptions.makeCustomAnimation(
                this, com.example.helper.R.anim.slide_in_right,
                com.example.helper.R.anim.slide_out_left
            )
            startActivity(Intent(this, RealTime::class.java), options.toBundle())
            finish()
        }

    }

    // listener response from Tag
    override fun onBLEResponseReceived(response: String) {
        // Replies are uppercase hex compared by position: the first two bytes pick the branch, a
        // later byte the status. For "84010600", take(4) gives "8401", take(6).takeLast(2) gives
        // "06", and take(8).takeLast(4) gives "0600".
        when (response.uppercase().take(4)) {
            "8401" -> {
                // The third byte of an "8401" reply equal to "FF" is reported as a parameter write
                // error.
                if (response.uppercase().take(6).takeLast(2) == "FF") {
                    flagDisconnect()
                    showChooseDial(
                        "Error during param writing : $response", "", true,
                        "Warning error", "Confirm", ""
                    ) { _, _ -> }
                }
                // Bytes three and four tell which write this reply answers, and each success sends
                // the next command in the chain.
                when (response.uppercase().take(8).takeLast(4)) {
                    //  master setting
                    "0400" -> {
                        // After the label is written, the hub's MAC becomes the tag's destination;
                        // with no hub chosen, that step is skipped and "17" goes out directly.
                        if (HelperVal.scanned_master != "") {
                            val scanned =
                                Helper.getScannedDevices()
                                    .find { it.name == HelperVal.scanned_master }

                            // A hub that is not among the scanned devices has no MAC to send, so
                            // the initialization stops there.
                            if (scanned == null) {
                                flagDisconnect()
                                showChooseDial(
                                    "This Hub BLE is not scanned yet.", "", true,
                                    "Warning error", "Confirm", ""
                                ) { _, _ -> }
                                return
                            }
                            HelperVal.scanned_master_ble_mac = scanned.address
                            Log.e("Master", HelperVal.scanned_master_ble_mac)

                            // The MAC with its colons removed gives 12 hex digits, which follow
                            // "04010648", and "0000" is appended to close the command.
                            val masterMAC = HelperVal.scanned_master_ble_mac.replace(":", "")
                            val dest = "04010648$masterMAC"
                            Helper.writeCMD("${dest}0000")
                        } else Helper.writeCMD("17")
                    }

                    "04FF" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Error during label writing : $response", "", true,
                            "Warning error", "Confirm", ""
                        ) { _, _ -> }
                    }

                    "0600" -> Helper.writeCMD("17")
                    "06FF" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Error during destination Master writing : $response",
                            "", true, "Warning error", "Confirm", ""
                        ) { _, _ -> }
                    }
                }
            }

            "91FF" -> {
                flagDisconnect()
                showChooseDial(
                    "RTC update failed : $response",
                    "Warning", true, "Warning", "Confirm", ""
                ) { _, _ -> }
            }

            "9100" -> showLabelDialog(tag, index)
            "9701" -> {
                // Status "00" marks the current tag as started, so it appears in the list and
                // counts for finishInit, then ends the connection normally.
                if (response.uppercase().take(6).takeLast(2) == "00") {
                    val index = HelperVal.scanned_ble_tag.indexOfFirst {
                        it.sn == HelperVal.scanned_tag
                    }
                    HelperVal.scanned_ble_tag[index].started = true
                    updateTagList(HelperVal.scanned_ble_tag)
                    disconnect()
                } else showDialog(
                    "Installation finished, at least one required network not connected...",
                    true
                )
            }

            "9700" -> {
                // Status "00" needs no action; each other listed code ends the session with its
                // own message, and an unlisted code is ignored.
                when (response.uppercase().take(6).takeLast(2)) {
                    "00" -> {}
                    "FF" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Error in request format : $response", "", true,
                            "Warning error", "Confirm", ""
                        ) { _, _ -> }
                    }

                    "FC" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Device already install : $response", "", true,
                            "Warning", "Confirm", ""
                        ) { _, _ -> }
                    }

                    "FD" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Installation request rejected : $response", "", true,
                            "Warning", "Confirm", ""
                        ) { _, _ -> }
                    }

                    "FE" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Installation already running or stopped : $response", "",
                            true, "Warning", "Confirm", ""
                        ) { _, _ -> }
                    }

                    "01" -> {
                        flagDisconnect()
                        showChooseDial(
                            "Installation stopped : $response", "",
                            true, "Warning", "Confirm", ""
                        ) { _, _ -> }
                    }
                }
            }

            else -> {
                // Any reply whose first byte is not "B4" is unexpected; "B4" replies answer the
                // "340000" force-references command.
                if (response.uppercase().take(2) != "B4") {
                    flagDisconnect()
                    showChooseDial(
                        "Unexpected answer received : $response", "", true,
                        "Warning", "Confirm", ""
                    ) { _, _ -> }
                } else {
                    // The second byte is the status: for "B400", take(4).takeLast(2) gives "00", a
                    // normal disconnect, so the force-references message follows. Other codes than
                    // "00" and "FF" do nothing.
                    when (response.uppercase().take(4).takeLast(2)) {
                        "00" -> {
                            disconnect()
                            showDialog("References initialization Started : $response", true)
                        }

                        "FF" -> {
                            flagDisconnect()
                            showChooseDial(
                                "References initialisation Error : $response", "", true,
                                "Warning error", "Confirm", ""
                            ) { _, _ -> }
                        }
                    }
                }
            }
        }
    }

    // listener for connection to Tag
    override fun onBLEConnected(isConnected: Boolean) {
        // The received flag is not read; the tag and its list position come from HelperVal, and
        // the connection state is checked again inside checkConnectionAfterDelay.
        val sn = HelperVal.scanned_tag
        val pos = HelperVal.scanned_ble_tag.indexOfFirst { it.sn == sn }
        checkConnectionAfterDelay(sn, pos)
    }

    // listener for disconnection from Tag
    override fun onBLEDisConnected(isConnected: Boolean) {
        // A false flag means the tag could not be reached. Otherwise, after 500 ms, the message
        // depends on the flags: an error disconnect shows nothing more, a running initialization
        // shows "Initialization Finished", and any other disconnect is reported as the end of
        // force references.
        dismissDialog()
        if (!isConnected) showDialog("Device not reachable !", true)
        else Handler(mainLooper).postDelayed({
            if (initInProgress && !isFlag) {
                // Recording the tag as last scanned stops onResume from offering to initialize it
                // again.
                HelperVal.last_scanned_tag = HelperVal.scanned_tag
                initInProgress = false
                showDialog("Initialization Finished !", true)
            } else if (!isFlag) showDialog("Force References Initialization Finished !", true)
            isFlag = false
        }, 500)
    }

    /**
     * Flags the disconnect as caused by an error, so onBLEDisConnected shows no "Finished"
     * message. isFlag is cleared once that disconnect is reported.
     */
    private fun flagDisconnect() {
        isFlag = true
        disconnect()
    }

    /**
     * Used for normal ends of a session, where the disconnect should report success.
     */
    private fun disconnect() {
        Helper.disconnectBLE()
    }

    override fun onPause() {
        super.onPause()
        // Saves the scanned devices before the screen leaves, for example when QrScan opens, so
        // readLogDevices can restore them on return.
        addLogDevices()
    }

    override fun onResume() {
        super.onResume()
        dismissDialog()

        // Scanning must run for the tag and hub lookups below to find their devices.
        if (!Helper.isScanning()) Helper.scanLeDevice(this, true)

        // enable the end button only when a hub is scanned
        if (HelperVal.scanned_master != "") {
            // The end button is enabled and outlined in orange only when a hub has been scanned;
            // otherwise it is disabled and gray.
            findViewById<Button>(R.id.endInit).apply {
                isEnabled = true
                val colorId = ContextCompat.getColor(
                    this@Tag,
                    com.example.helper.R.color.olyntech_orange
                )
                val gradientDrawable =
                    (background as? RippleDrawable)?.getDrawable(0) as? GradientDrawable ?: return
                // The stroke is 3 dp turned into pixels: at density 2.75 that is 8.25, truncated
                // to 8 px.
                val strokeWidthPx = (3 * context.resources.displayMetrics.density).toInt()
                gradientDrawable.apply {
                    // mutate gives this drawable its own state, so the stroke color is not shared
                    // with other views using the same background resource.
                    mutate()
                    setStroke(strokeWidthPx, colorId)
                }
            }
        } else {
            findViewById<Button>(R.id.endInit).apply {
                isEnabled = false
                val colorId = ContextCompat.getColor(
                    this@Tag,
                    com.example.helper.R.color.olyntech_gray
                )
                val gradientDrawable =
                    (background as? RippleDrawable)?.getDrawable(0) as? GradientDrawable ?: return
                val strokeWidthPx = (3 * context.resources.displayMetrics.density).toInt()
                gradientDrawable.apply {
                    mutate()
                    setStroke(strokeWidthPx, colorId)
                }
            }
        }

        // A scanned serial is checked first: it must be among the scanned devices and be of type
        // "33". On failure the message shows, the serial is cleared after 500 ms and the method
        // returns before the list and prompt are updated.
        if (HelperVal.scanned_tag != "") {
            val scanned = Helper.getScannedDevices().find {
                it.name == HelperVal.scanned_tag
            }
            val txt =
                if (scanned == null) "This device is not scanned yet"
                else if (scanned.type != "33") "This device is Not an ACS BLE"
                else null

            dismissDialog()

            if (txt != null) {
                showDialog(txt, true)
                Handler(mainLooper).postDelayed({
                    HelperVal.scanned_tag = ""
                    HelperVal.last_scanned_tag = ""
                }, 500)
                return
            }
        }
        findViewById<TextView>(R.id.snScanned).text =
            getString(R.string.sn_tag_scanned, HelperVal.scanned_tag)

        findViewById<TextView>(R.id.masterBLE).text =
            if (HelperVal.scanned_master == "") getString(R.string.hub_ble_info, "Not Scanned")
            else getString(R.string.hub_ble_info, HelperVal.scanned_master)


        // Saved devices are restored before the tag list is built, so lookups by name can match
        // devices found in earlier sessions.
        readLogDevices()

        val sn = HelperVal.scanned_ble_tag.find { it.sn == HelperVal.scanned_tag }
        if (sn == null && HelperVal.scanned_tag != "") {
            // A serial not yet in the list is added with line breaks removed, and the device log
            // is saved at once.
            HelperVal.scanned_ble_tag.add(
                TagBLE(
                    "",
                    HelperVal.scanned_tag.trim().replace("\n", "").replace("\r", ""),
                    "", false, false
                )
            )
            addLogDevices()
        }
        updateTagList(HelperVal.scanned_ble_tag)

        // if there is a tag and is not already init, show a popup to start initialization
        if (HelperVal.scanned_tag != "" && HelperVal.scanned_tag != HelperVal.last_scanned_tag) {
            // Asks only for a serial that differs from the last one handled. The resource id goes
            // in as message, and showChooseDial formats it with the serial.
            showChooseDial(
                R.string.tag_init_text, HelperVal.scanned_tag, false,
                "Initialisation", "Yes", "No"
            ) { isOne, isYes ->
                HelperVal.last_scanned_tag = HelperVal.scanned_tag
                if (!isYes) {
                    val index = HelperVal.scanned_ble_tag.indexOfFirst {
                        it.sn == HelperVal.scanned_tag
                    }
                    HelperVal.scanned_ble_tag[index].started = true
                    updateTagList(HelperVal.scanned_ble_tag)
                } else initTag(HelperVal.scanned_tag)
            }
        }
    }

    /**
     * Writes one line per scanned device, each a JSON array of address, name and type with line
     * breaks stripped, for example ["<address>","<name>","33"].
     */
    private fun addLogDevices() {
        Helper.setLogsFileName("devicesScanned")
        Helper.log(Helper.getScannedDevices().joinToString("\n") { info ->
            JSONArray().apply {
                put(
                    info.address.trim()
                        .replace("\n", "").replace("\r", "")
                )
                put(
                    info.name.trim()
                        .replace("\n", "").replace("\r", "")
                )
                put(
                    info.type.trim()
                        .replace("\n", "").replace("\r", "")
                )
            }.toString()
        }, true)
    }

    // retrieve the scanned devices from memory
    private fun readLogDevices() {
        Helper.setLogsFileName("devicesScanned")
        // Lines with fewer than three values are skipped; a line that is not a JSON array makes
        // the JSONArray constructor throw.
        val readList = Helper.getLogs().mapNotNull { line ->
            val data = JSONArray(line)
            if (data.length() >= 3) {
                Triple(data.getString(0), data.getString(1), data.getString(2))
            } else null
        }
        readList.forEach { (addr, name, type) ->
            val tmpDevice =
                InfoDevice(addr, type, 0, "", name)
            Helper.addScannedDevices(tmpDevice)
        }
    }

    // display the started tags
    private fun updateTagList(tagList: List<TagBLE>) {
        // The view is rebuilt from scratch on each call, so removed or newly started tags show at
        // once.
        val linearLayout = findViewById<LinearLayout>(R.id.tagListView)
        linearLayout.removeAllViews()

        tagList.forEach { tag ->

            if (tag.started) {
                val itemLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 8, 0, 8)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                    gravity = Gravity.CENTER_VERTICAL
                }

                val textView = TextView(this).apply {
                    text = tag.sn
                    textSize = 20f
                }

                itemLayout.addView(textView)
                linearLayout.addView(itemLayout)

            }
        }

    }

    private fun finishInit() {
        // Both a started tag and a scanned hub are needed before ControlTag can open.
        if (HelperVal.scanned_ble_tag.any { it.started } && HelperVal.scanned_master != "") {
            val options = ActivityOptions.makeCustomAnimation(
                this, com.example.helper.R.anim.slide_in_top,
                com.example.helper.R.anim.slide_out_bottom
            )
            startActivity(Intent(this, ControlTag::class.java), options.toBundle())
            finish()
        } else showDialog(
            "Please, scan & install at least one tag before continuing.\n" +
                    "And please, make sure to select a HUB BLE before continuing.",
            true
        )
    }

    //  connect to tag and start initialization
    private fun initTag(sn: String) {
        // Does nothing while a connection is open, so a second tap cannot start a parallel
        // session.
        if (!Helper.isConnected()) {
            initInProgress = true
            val scanned = Helper.getScannedDevices().find { it.name == sn }
            if (scanned != null) {
                // The device's address is stored in the list entry with the same serial before
                // connecting.
                HelperVal.scanned_ble_tag[HelperVal.scanned_ble_tag.indexOfFirst {
                    it.sn == sn
                }].address = scanned.address
                connectTag(scanned.address)
            } else Handler(mainLooper).postDelayed({
                showDialog("Tag not found !\nPlease retry later...", true)
            }, 500)
        }
    }

    // connect to tag if it is an ACS BLE
    private fun connectTag(tagBleAddress: String) {
        // A device missing from the scan list fails too, since null is never equal to "33"; in
        // that case the serial is cleared so onResume does not prompt for it again.
        val scanned = Helper.getScannedDevices().find { it.address == tagBleAddress }
        if (scanned?.type != "33") {
            dismissDialog()
            showDialog("This device is Not an ACS BLE", true)
            HelperVal.scanned_tag = ""
            HelperVal.last_scanned_tag = ""
            return
        }
        // The dialog is closed and the connection started 500 ms later on the main thread; the
        // result comes back through onBLEConnected.
        Handler(Looper.getMainLooper()).postDelayed({
            dismissDialog()
            Helper.connectBLE(this@Tag, this@Tag, tagBleAddress, this@Tag)
        }, 500)
    }


    // check if tag is connected and send CMD
    private fun checkConnectionAfterDelay(sn: String, pos: Int) {
        // There is no delay here; it checks Helper's connection state as soon as onBLEConnected
        // runs. Without a connection, the message is shown and disconnect is still called.
        if (!Helper.isConnected()) {
            showDialog("Not connected !\nPlease retry later...", true)
            disconnect()
        } else {
            if (initInProgress) {
                // The RTC write opens the initialization chain; its "9100" reply uses the serial
                // and position saved on the next two lines.
                Helper.writeCMD(HelperVal.rtcHex())
                tag = sn
                index = pos
            } else Helper.writeCMD("340000")
        }
    }


    // show a popup to set the tag label ASCII max 16 char
    private fun showLabelDialog(tag: String, indexTag: Int) {
        // The label is limited to 16 characters on a single line.
        val view = layoutInflater.inflate(com.example.helper.R.layout.popup_perso_input, null)
        view.findViewById<TextView>(com.example.helper.R.id.displayed).text = getString(
            R.string.tag_label_text, tag
        )
        val text = view.findViewById<EditText>(com.example.helper.R.id.inputText)
        text.filters = arrayOf(InputFilter.LengthFilter(16))
        text.isSingleLine = true

        val tmpDial =
            AlertDialog.Builder(this).setTitle("Label Config")
                .setView(view).setPositiveButton("Confirm") { _, _ ->
                    HelperVal.scanned_ble_tag[indexTag].label =
                        text.text.toString().trim().uppercase()
                    dismissDialog()
                    initialization(tag, text.text.toString())
                }.create()

        tmpDial.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        tmpDial.show()
    }

    // format and send the tag label to tag
    private fun initialization(sn: String, label: String) {
        // The dialog has no confirm button and stays open until the reply chain shows another
        // message or closes it.
        showDialog(
            "Tag : $sn - $label\nInitialization in progress\nPlease wait...", false
        )
        // Each character becomes its code in hex, padded to two digits: "AB" gives "4142".
        var labelHex = ""
        label.forEach { char ->
            val hex = Integer.toHexString(char.code)
            val twoDigit = if (hex.length == 1) "0$hex" else hex
            labelHex += twoDigit
        }
        // The length byte counts the label's bytes in hex: "AB" gives 2, written as "02", so the
        // command starts "04010461024142".
        val labelSize = Integer.toHexString(labelHex.length / 2)
        val finalCMD = StringBuilder(("04010461${if (labelSize.length == 1) "0$labelSize" else labelSize}${labelHex}"))
        // Zeros are appended until the command has 74 hex characters, 37 bytes; the "AB" command
        // gets 60 zeros.
        while (finalCMD.length < 74) finalCMD.append("0")
        Log.w("CMD", finalCMD.toString())
        Helper.writeCMD(finalCMD.toString())
    }

    // Helper to show a dialog with choices
    private fun showChooseDial(
        message: Any, messageArg: String, isOneChoice: Boolean, title: String,
        labelChoice1: String, labelChoice2: String?, onResult: (Boolean, Boolean) -> Unit
    ) {
        val view = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        view.findViewById<TextView>(com.example.helper.R.id.displayed).apply {
            // A message that parses as an integer is taken as a string resource id and formatted
            // with messageArg; any other value is shown as text.
            if (message.toString().toIntOrNull() != null) text =
                this@Tag.getString(message.toString().toInt(), messageArg)
            else text = message.toString()
        }
        // The callback's first value tells a one-button dialog from a two-button one, and the
        // second whether the positive button was pressed.
        if (isOneChoice) {
            val tmpDial =
                AlertDialog.Builder(this@Tag).setTitle(title)
                    .setView(view).setPositiveButton(labelChoice1) { _, _ ->
                        onResult(true, true)
                    }.create()
            tmpDial.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            tmpDial.show()
        } else {
            val tmpDial =
                AlertDialog.Builder(this@Tag).setTitle(title)
                    .setView(view).setPositiveButton(labelChoice1) { _, _ ->
                        onResult(false, true)
                    }
                    .setNegativeButton(labelChoice2) { _, _ ->
                        onResult(false, false)
                    }.create()
            tmpDial.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            tmpDial.show()
        }
    }

    private fun showDialog(
        msg: String, confirm: Boolean = false,
        long: Boolean = false
    ) {
        try {
            // Any open loading dialog is closed first, so only one message shows at a time.
            dismissDialog()
            Helper.setConfirmDialog(confirm)
            Helper.setTextDial(msg)
            Helper.showLoadingDialog()
            // With long set, the dialog closes by itself after 5000 ms if it is still shown.
            if (long) Handler(mainLooper).postDelayed({
                supportFragmentManager.findFragmentByTag("Loading_dialog")?.let {
                    (it as androidx.fragment.app.DialogFragment).dismissAllowingStateLoss()
                }
            }, 5000)
        } catch (e: IllegalStateException) {
            // An IllegalStateException from these dialog calls is logged instead of thrown, so the
            // message just does not appear.
            Log.e("ERROR", e.toString())
        }
    }

    // Dismiss the dialog
    private fun dismissDialog() {
        Helper.dismissLoadingDialog()
    }

}
