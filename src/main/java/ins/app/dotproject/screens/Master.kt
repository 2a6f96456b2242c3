/*
 * Drives the screen where a hub cell serial number is entered and a hub BLE is picked by QR scan,
 * then reads the device list stored in that hub over BLE. On each resume it starts a BLE scan and
 * checks that the scanned master is in Helper's scanned list with type "76". It then restores
 * earlier devices from the "devicesScanned" log and asks once per new master whether to read the
 * list. On "Yes" it connects and passes itself as the callback, so onBLEConnected sends "39" and a
 * "B9" reply fills HelperVal.scanned_ble_tag before disconnecting. State is shared through
 * HelperVal fields and the Helper companion, which holds the BLE link, the scanned-device list and
 * the loading dialog.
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
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import ins.app.dotproject.R
import ins.app.dotproject.helper.HelperVal
import ins.app.dotproject.helper.HelperVal.Companion.TagBLE
import ins.app.dotproject.scan.QrScan
import org.json.JSONArray
import unnamed.Helper
import unnamed.Helper.Companion.BleCallback
import unnamed.Helper.Companion.addScannedDevices
import unnamed.Helper.Companion.connectBLE
import unnamed.Helper.Companion.disconnectBLE
import unnamed.Helper.Companion.dismissLoadingDialog
import unnamed.Helper.Companion.getLogs
import unnamed.Helper.Companion.getScannedDevices
import unnamed.Helper.Companion.isConnected
import unnamed.Helper.Companion.isScanning
import unnamed.Helper.Companion.log
import unnamed.Helper.Companion.scanLeDevice
import unnamed.Helper.Companion.setConfirmDialog
import unnamed.Helper.Companion.setLogsFileName
import unnamed.Helper.Companion.setTextDial
import unnamed.Helper.Companion.showLoadingDialog
import unnamed.Helper.Companion.writeCMD
import unnamed.InfoDevice

/**
 * Implements BleCallback, and connectBLE receives this activity, so connection, response and
 * disconnection events for this screen arrive in the overrides below.
 */
class Master : AppCompatActivity(), BleCallback {

    private var isFinished = false
    private var isFlag = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Helper.initFragmentManager(supportFragmentManager)

        // Back first closes the loading dialog fragment if one is shown; only when none is shown
        // does it call scanLeDevice (if a scan is running) and finish the screen.
        onBackPressedDispatcher.addCallback(this) {
            val loadingDialog = supportFragmentManager.findFragmentByTag("Loading_dialog")
            if (loadingDialog != null) {
                (loadingDialog as DialogFragment).dismissAllowingStateLoss()
            } else {
                if (isScanning()) scanLeDevice(this@Master, true)
                finish()
            }
        }

        setContentView(R.layout.master_layout)
        HelperVal.control_from_tag = false
        run {
            val rootLayout = findViewById<View>(R.id.rootview)
            Helper.setInsets(
                this, rootLayout, window,
                com.example.helper.R.color.olyntech_background,
                com.example.helper.R.color.olyntech_background
            )
        }
        // Both QR buttons open the same QrScan screen and differ only in the value left in
        // HelperVal.qr_device: 3 here, 1 for the other button.
        val toQRCELL = findViewById<ImageButton>(R.id.toQRCell)
        toQRCELL.setOnClickListener {
            HelperVal.qr_device = 3
            startActivity(Intent(this, QrScan::class.java))
        }
        val toQR = findViewById<ImageButton>(R.id.toQR)
        toQR.setOnClickListener {
            HelperVal.qr_device = 1
            startActivity(Intent(this, QrScan::class.java))
        }
        val InitButton = findViewById<Button>(R.id.InitTag)
        InitButton.setOnClickListener {
            initMaster(HelperVal.scanned_master)
        }
        val verifButton = findViewById<Button>(R.id.verifTag)
        verifButton.setOnClickListener {
            // Navigation needs a scanned master; onResume also disables this button while
            // scanned_master is empty. finish() keeps this screen off the back stack.
            if(HelperVal.scanned_master.isNotEmpty())
            {
                startActivity(
                    Intent(this, ControlTag::class.java),
                    ActivityOptions.makeCustomAnimation(
                        this,
                        com.example.helper.R.anim.slide_in_top,
                        com.example.helper.R.anim.slide_out_bottom
                    ).toBundle()
                )
                finish()
            }
            else showDialog("Please, scan a HUB BLE before continuing.",true)
        }
        val SelectCell = findViewById<Button>(R.id.selectCell)
        SelectCell.setOnClickListener {
            showLabelDialog()
        }
        val nextButton = findViewById<ImageButton>(R.id.next)
        nextButton.setOnClickListener {
            startActivity(
                Intent(this, Tag::class.java),
                ActivityOptions.makeCustomAnimation(
                    this,
                    com.example.helper.R.anim.slide_in_right,
                    com.example.helper.R.anim.slide_out_left
                ).toBundle()
            )
            finish()
        }
    }

    /**
     * The opcode is the first two characters, upper-cased; any reply other than "B9" is ignored.
     * Example: "B90002AABBCCDD0111223344000" minus the last zero: the count "0002" gives 2, and
     * the rest splits into "AABBCCDD01" and "1122334400", giving address AABBCCDD with status true
     * and address 11223344 with status false.
     */
    override fun onBLEResponseReceived(response: String) {
        val opcode = response.take(2).uppercase()
        when (opcode) {
            "B9" -> {
                // Nombre d'appareils sur 4 caractères hex, puis 10 caractères par appareil
                val nbDevices = response.take(6).takeLast(4).toInt(16)
                val concatDevices = response.substring(6, response.length)
                val lstDevices = concatDevices.chunked(10)
                // The count is checked before the list is cleared, so a reply whose chunk count
                // differs keeps the previous tag list.
                if (lstDevices.size != nbDevices) {
                    showDialog("Error during device list reading : $response")
                    return
                }
                HelperVal.scanned_ble_tag.clear()
                lstDevices.forEach {
                    val address = it.take(8).uppercase()
                    // The status is true for any non-zero value in the last two hex characters of
                    // the chunk.
                    val statut = it.takeLast(2).toInt(16) != 0
                    HelperVal.scanned_ble_tag.add(TagBLE("", address, "", true, statut))
                }
                // Disconnecting after a good read leads to onBLEDisConnected, which shows the
                // confirmation.
                disconnect()

            }
        }
    }

    override fun onBLEConnected(isConnected: Boolean) {
        // The command is written on every connection event, whatever the flag says. The B9 branch
        // above is the only reply this screen handles.
        writeCMD("39")
    }

    override fun onBLEDisConnected(isConnected: Boolean) {
        // The closing message is shown only when the callback passes true.
        dismissDialog()
        if (isConnected) showDialog("Device List readed !", true)
    }

    private fun flagDisconnect() {
        isFlag = true
        disconnectBLE()
    }

    private fun disconnect() {
        disconnectBLE()
    }

    override fun onPause() {
        super.onPause()
        // The scanned devices are saved to the log each time the screen leaves the foreground, so
        // readLogDevices can restore them on the next resume.
        addLogDevices()
    }

    override fun onResume() {
        super.onResume()
        dismissDialog()
        // A scan is started only when none is already running.
        if (!isScanning()) scanLeDevice(this, true)

        // Without a scanned master the verify button is disabled and its outline is turned gray;
        // otherwise it is enabled and turned orange.
        if (HelperVal.scanned_master == "") {
            val newColor = ContextCompat.getColor(this,com.example.helper.R.color.olyntech_gray)
            val gray_verif = findViewById<Button>(R.id.verifTag)

            gray_verif.isEnabled = false

            // If the background is not a RippleDrawable whose first layer is a GradientDrawable,
            // this return leaves onResume. The labels, the log restore and the prompt below are
            // then skipped.
            val background = gray_verif.background as? RippleDrawable ?: return
            val gradientDrawable = background.getDrawable(0) as? GradientDrawable ?: return
            // The stroke is 3 dp turned into pixels, for example 3 × 2.75 = 8.25, truncated to 8
            // px.
            val strokeWidth = (3 * gray_verif.context.resources.displayMetrics.density).toInt()
            // mutate() gives this drawable its own state, so the stroke change does not spread to
            // other views that share the same drawable resource.
            gradientDrawable.mutate()
            gradientDrawable.setStroke(strokeWidth, newColor)
        }
        else {
            val newColor = ContextCompat.getColor(this,com.example.helper.R.color.olyntech_orange)
            val orange_verif = findViewById<Button>(R.id.verifTag)

            orange_verif.isEnabled = true
            val background = orange_verif.background as? RippleDrawable ?: return
            val gradientDrawable = background.getDrawable(0) as? GradientDrawable ?: return
            val strokeWidth = (3 * orange_verif.context.resources.displayMetrics.density).toInt()
            gradientDrawable.mutate()
            gradientDrawable.setStroke(strokeWidth, newColor)
        }

        if (HelperVal.scanned_master != "") {

            // Looks the master up by name in the scanned list and returns an error text when it is
            // missing or its type is not "76", or null when it passes. This runs before
            // readLogDevices, so it only sees devices already in the list at this point.
            fun verifyAddress(): String? {
                val master = getScannedDevices().find { it.name == HelperVal.scanned_master }
                dismissDialog()
                return when {
                    master == null -> {
                        "This device is not scanned yet"
                    }

                    master.type != "76" -> {
                        "This device is Not a HUB BLE"
                    }

                    else -> null // Succès
                }
            }

            verifyAddress()?.let { // S'exécute seulement si erreur
                showDialog(it, true)
                // Both master fields are cleared 500 ms later, so a rejected master does not come
                // back on the next resume. The return skips the labels and the prompt.
                Handler(Looper.getMainLooper()).postDelayed({
                    HelperVal.scanned_master = ""
                    HelperVal.last_scanned_master = ""
                }, 500)
                return // Quitte immédiatement
            }
        }
        findViewById<TextView>(R.id.cell).text = getString(R.string.cell_sn, HelperVal.cell)
        findViewById<TextView>(R.id.snScanned).text =
            getString(R.string.sn_hub_ble_scanned, HelperVal.scanned_master)

        readLogDevices()

        // The prompt runs only once for each newly scanned master: last_scanned_master takes its
        // value when the prompt is shown.
        if (HelperVal.scanned_master != "" && HelperVal.scanned_master != HelperVal.last_scanned_master) {
            HelperVal.last_scanned_master = HelperVal.scanned_master
            // Tag selections are reset whenever a new master is taken up.
            HelperVal.scanned_ble_tag.clear()
            HelperVal.last_scanned_tag = ""
            HelperVal.scanned_tag = ""
            showChooseDial(
                "Do you want to read Device List in Hub BLE ?",
                title = "Information",
                oneChoice = false,
                positive = "Yes",
                negative = "No"
            ) { cancel: Boolean, confirm: Boolean ->
                if (confirm) {
                    // On "Yes" the address is looked up again by name; if the master is no longer
                    // in the list, nothing is connected.
                    val bleAddress = getScannedDevices().find { it.name == HelperVal.scanned_master }?.address
                    bleAddress?.let { address ->
                        connectBLE(this, this, address, this)
                    }
                }
            }
            // The log is written right after the prompt is shown, without waiting for the user's
            // answer.
            addLogDevices()
        }
    }

    private fun addLogDevices() {
        // Both log methods select the same file name first, so they write and read one log.
        setLogsFileName("devicesScanned")
        // Each device becomes one line holding a JSON array [address, name, type]. Line breaks are
        // stripped from every field so a record never spans two lines.
        val lstDevices = getScannedDevices().joinToString("\n") { device ->
            val address = device.address.trim().replace("\n", "").replace("\r", "")
            val name = device.name.trim().replace("\n", "").replace("\r", "")
            val type = device.type.trim().replace("\n", "").replace("\r", "")
            val jsonDevice = JSONArray()
            jsonDevice.put(address)
            jsonDevice.put(name)
            jsonDevice.put(type)
            jsonDevice.toString()
        }
        log(lstDevices, true)
    }

    private fun readLogDevices()
    {
        setLogsFileName("devicesScanned")
        // Each log entry must be JSON array text as addLogDevices writes it. Entries with fewer
        // than three elements are dropped and extra elements are ignored.
        val lstDevices = getLogs().mapNotNull {
            val JSONdeciphered = JSONArray(it)
            if (JSONdeciphered.length() >= 3)
                Triple(JSONdeciphered.getString(0), JSONdeciphered.getString(1), JSONdeciphered.getString(2))
            else null
        }
        lstDevices.forEach{
            val (address, name, type) = it
            // The restored type is passed second and the name last, following InfoDevice's
            // parameter order.
            val infoDev= InfoDevice(address, type, 0, "", name)
            addScannedDevices(infoDev)
        }
    }

    private fun initMaster(master: String) {
        // Nothing happens while a BLE link is already up. A cell serial number must be entered
        // before a master can be initialized.
        if (!isConnected()) {
            if (HelperVal.cell == "") {
                dismissDialog()
                showDialog("Please enter a HUB CELL Serial Number before continuing.", true)
            } else {
                val bleAddress = getScannedDevices().find { it.name == master }?.address
                if (bleAddress == null) {
                    // When the master's name is not in the scanned list, the error dialog appears
                    // after 500 ms.
                    Handler(Looper.getMainLooper()).postDelayed({
                        showDialog("Device not found !\nPlease retry later...", true)
                    }, 500)
                } else {
                    // The MAC address is stored without colons, for example "AA:BB:CC:DD:EE:FF"
                    // becomes "AABBCCDDEEFF".
                    HelperVal.scanned_master_ble_mac = bleAddress.split(":").joinToString("")
                    connectMaster(bleAddress)
                }
            }
        }
    }

    private fun connectMaster(bleAddress: String) {
        val tmpDevice = getScannedDevices().find { it.address == bleAddress }
        // Only a device of type "76" is connected, 500 ms later. Any other type, or a missing
        // device, clears both master fields so the same master can be prompted again.
        if (tmpDevice?.type == "76") Handler(Looper.getMainLooper()).postDelayed({
            dismissDialog()
            connectBLE(this, this, bleAddress, this)
        }, 500)
        else {
            dismissDialog()
            showDialog("This device is Not a HUB BLE", true)
            HelperVal.scanned_master = ""
            HelperVal.last_scanned_master = ""
        }
    }

    private fun checkConnectionAfterDelay(
        master: String
    ) {
        if (!isConnected()) {
            showDialog("Not connected !\nPlease retry later...", true)
            disconnect()
        }
        else {
            dismissDialog()
            Handler(Looper.getMainLooper()).postDelayed({
                initialization(master)
            }, 500)
        }
    }

    private fun showLabelDialog() {
        val dialogView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso_input, null)
        val displayed = dialogView.findViewById<TextView>(com.example.helper.R.id.displayed)
        displayed.text = getString(R.string.cell_sn_text)
        val inputText = dialogView.findViewById<EditText>(com.example.helper.R.id.inputText)

        // Filtre personnalisé : caractères hexadécimaux uniquement, 8 au maximum
        val hexLengthFilter = InputFilter.LengthFilter(8)
        // Keeps only the characters 0-9, a-f and A-F from each inserted text, so typing "1g2Z"
        // keeps "12". Empty input (deletions) returns null, which accepts it unchanged.
        val hexFilter = InputFilter { source, _, _, _, _, _ ->
            if (source.isEmpty()) return@InputFilter null
            val result = StringBuilder()
            for (i in source.indices) {
                val ch = source[i]
                if (ch.isDigit() || (ch.lowercaseChar() in 'a'..'f')) {
                    result.append(ch)
                }
            }
            result
        }

        // The filters run in array order, so hex stripping happens before the 8-character limit is
        // applied.
        inputText.filters = arrayOf(hexFilter, hexLengthFilter)
        inputText.isSingleLine = true

        val dialog = AlertDialog.Builder(this)
            .setTitle("Label Config")
            .setView(dialogView)
            .setPositiveButton("Confirm") { _, _ ->
                dismissDialog()
                // The serial number is stored upper-cased. An empty confirm stores "", which
                // initMaster then rejects.
                val input = inputText.text.toString().uppercase()
                HelperVal.cell = input
                findViewById<TextView>(R.id.cell).text =
                    getString(R.string.cell_sn, HelperVal.cell)
            }
            .create()
        dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        dialog.show()
    }

    private fun initialization(master: String) {
        showDialog("Master : $master \nInitialization in progress\nPlease wait...")

        Handler(Looper.getMainLooper()).postDelayed({
        }, 500)
    }

    private fun showChooseDial(
        message: Any,
        master: String = "",
        title: String = "",
        oneChoice: Boolean = true,
        positive: String = "Confirm",
        negative: String = "Cancel",
        onResult: (cancel: Boolean, confirm: Boolean) -> Unit
    ) {
        val DialogView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val displayed = DialogView.findViewById<TextView>(com.example.helper.R.id.displayed)
        // A message whose text parses as an integer is used as a string resource id and formatted
        // with master; any other message is shown as its text.
        displayed.text = if (message.toString().toIntOrNull() != null) {
            getString(message.toString().toInt(), master)
        } else message.toString()
        // With one choice, the single button reports (true, true). With two, the buttons report
        // (false, true) and (false, false). Closing the dialog any other way calls nothing, since
        // no cancel listener is set.
        if (oneChoice) {
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(DialogView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(true, true)
                }
                .create()
            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()
        } else {
            val dialog = AlertDialog.Builder(this)
                .setTitle(title)
                .setView(DialogView)
                .setPositiveButton(positive) { _, _ ->
                    onResult(false, true)
                }.setNegativeButton(negative) { _, _ ->
                    onResult(false, false)
                }
                .create()
            dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
            dialog.show()
        }
    }

    private fun showDialog(
        msg: String,
        needConfirm: Boolean = false,
        timeout: Boolean = false,
    ) {
        try {
            // Any open loading dialog is closed first, then Helper gets the confirm flag and the
            // text before showing the dialog again.
            dismissDialog()
            setConfirmDialog(needConfirm)
            setTextDial(msg)
            showLoadingDialog()
            if (timeout)
                // With timeout, the fragment tagged "Loading_dialog" is dismissed after 5 seconds
                // if it is still there.
                Handler(Looper.getMainLooper()).postDelayed({
                    supportFragmentManager.findFragmentByTag("Loading_dialog")?.let {
                        (it as DialogFragment).dismissAllowingStateLoss()
                    }
                }, 5000)
        } catch (e: IllegalStateException) {
            // Loguer l'erreur pour le débogage
            Log.e("ERROR",e.toString())
        }
    }

    private fun dismissDialog() {
        dismissLoadingDialog()
    }
}
