/*
 * Lets the user edit two numeric fields and a toggle, stored as scanSeq, multiTimeout and
 * toastValue in the private preferences file savedInstance. onCreate fills the fields through
 * loadValue and only then attaches the listeners that raise changeFind, so loading values never
 * counts as an edit. The Save button and the back handler's save branch write the same three
 * values with the same fallbacks, then finish. On back with unsaved edits, showChooseDial asks
 * what to do, and the second flag of its callback picks between saving and leaving.
 */
package ins.app.dotproject.screens

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import ins.app.dotproject.R
import unnamed.Helper

class ScanSettings : AppCompatActivity() {
    /**
     * Set by any edit to scanSeq, multiTimeout or needToast. The back handler uses it to decide
     * whether to ask before leaving. Saving clears it.
     */
    private var changeFind = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Helper.initFragmentManager(supportFragmentManager)
        // The callback replaces default back handling, so the activity only closes through the
        // finish calls below. A showing fragment tagged Loading_dialog takes priority: the press
        // just dismisses it and goes no further.
        onBackPressedDispatcher.addCallback(this) {
            supportFragmentManager.findFragmentByTag("Loading_dialog")?.let {
                (it as DialogFragment).dismissAllowingStateLoss()
                return@addCallback
            }
            // When Helper reports a scan in progress, Helper.scanLeDevice is called with true
            // before the exit decision, whether or not the user then saves.
            if (Helper.isScanning())
                Helper.scanLeDevice(this@ScanSettings, true)
            if (changeFind) {
                // Only the second flag is read: in the two-button dialog it is true for Save and
                // exit and false for Exit without saving. Closing the dialog without pressing a
                // button calls neither branch, so the screen stays open.
                showChooseDial { _, save ->
                    if (save) {
                        val scanSeq = findViewById<EditText>(R.id.scanSeq)
                        val multiTimeout = findViewById<EditText>(R.id.multiTimeout)
                        val needToast = findViewById<ToggleButton>(R.id.needToast)
                        changeFind = false

                        // toIntOrNull gives null for empty, non-numeric or out-of-range text, so a
                        // cleared field saves 10 and 99999999999 also saves 10; a negative entry
                        // such as -5 parses and is stored as is.
                        val scanSeqValue = scanSeq.text.toString().toIntOrNull() ?: 10
                        val multiTimeoutValue =
                            multiTimeout.text.toString().toIntOrNull() ?: 120
                        val toastValue = needToast.isChecked

                        val sharedPref: SharedPreferences =
                            getSharedPreferences("savedInstance", Context.MODE_PRIVATE)
                        val editor = sharedPref.edit()
                        editor.putInt("scanSeq", scanSeqValue) // Sauvegarde la valeur de scanSeq
                        editor.putInt(
                            "multiTimeout",
                            multiTimeoutValue
                        ) // Sauvegarde la valeur de multiTimeout
                        editor.putBoolean("toastValue", toastValue) // Sauvegarde l'état du Toggle
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background, so finish does not wait for the disk write.
                        editor.apply()
                        finish()
                    } else {
                        finish()
                    }
                }
            } else {
                finish()
            }
        }
        setContentView(R.layout.scan_settings)
        val rootView = findViewById<View>(R.id.rootview)
        Helper.setInsets(
            this,
            rootView,
            window,
            com.example.helper.R.color.olyntech_background,
            com.example.helper.R.color.olyntech_background
        )

        // loadValue must run before the listeners are attached; otherwise its setText and
        // isChecked calls would set changeFind and the exit prompt would appear with no user
        // edits.
        loadValue()
        val scanSeq = findViewById<EditText>(R.id.scanSeq)
        // One watcher instance serves both text fields; only onTextChanged acts, and it fires on
        // any change, even retyping the same digits.
        val markChanged = object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                changeFind = true
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        }
        scanSeq.addTextChangedListener(markChanged)
        // An edit of multiTimeout counts as a change too, so it also triggers the exit prompt.
        val multiTimeout = findViewById<EditText>(R.id.multiTimeout)
        multiTimeout.addTextChangedListener(markChanged)
        val needToast = findViewById<ToggleButton>(R.id.needToast)
        // Besides marking a change, the listener tints the toggle orange when on and gray when
        // off.
        needToast.setOnCheckedChangeListener { _, isChecked ->
            changeFind = true
            if (isChecked) {
                needToast.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_orange)
            } else {
                needToast.backgroundTintList = getColorStateList(com.example.helper.R.color.olyntech_gray)
            }
        }
        // Same steps as the back handler's save branch, with the same 10 and 120 fallbacks, so
        // both paths write identical values.
        findViewById<Button>(R.id.save).setOnClickListener {
            changeFind = false
            val scanSeqValue = scanSeq.text.toString().toIntOrNull() ?: 10
            val multiTimeoutValue = multiTimeout.text.toString().toIntOrNull() ?: 120
            val toastValue = needToast.isChecked

            val sharedPref: SharedPreferences =
                getSharedPreferences("savedInstance", Context.MODE_PRIVATE)
            val editor = sharedPref.edit()
            editor.putInt("scanSeq", scanSeqValue) // Sauvegarde la valeur de scanSeq
            editor.putInt("multiTimeout", multiTimeoutValue) // Sauvegarde la valeur de multiTimeout
            editor.putBoolean("toastValue", toastValue) // Sauvegarde l'état du Toggle
            editor.apply()
            finish()
        }
    }

    private fun loadValue() {
        val scanSeq = findViewById<EditText>(R.id.scanSeq)
        val multiTimeout = findViewById<EditText>(R.id.multiTimeout)
        val needToast = findViewById<ToggleButton>(R.id.needToast)
        val sharedPref = getSharedPreferences("savedInstance", Context.MODE_PRIVATE)
        // A first open with nothing saved shows 1, 120 and the toggle off.
        val scanSeqValue = sharedPref.getInt("scanSeq", 1)
        val timeoutValue = sharedPref.getInt("multiTimeout", 120)
        val toggleState =
            sharedPref.getBoolean("toastValue", false) // Valeur par défaut à false si rien n'est sauvegardé
        scanSeq.setText(scanSeqValue.toString())
        multiTimeout.setText(timeoutValue.toString())
        needToast.isChecked = toggleState
    }

    /**
     * Shows an AlertDialog around the popup_perso layout and reports the choice through onResult.
     * With oneChoice only the positive button exists and it reports (true, true); otherwise
     * positive reports (false, true) and negative (false, false), so the second flag tells save
     * from discard and the first marks the single-button form.
     */
    private fun showChooseDial(
        message: Any = "Are you sure you want to exit without saving the changes ?",
        tag: String = "",
        oneChoice: Boolean = false,
        title: String = "Warning",
        positive: String = "Save and exit",
        negative: String = "Exit without saving",
        onResult: (Boolean, Boolean) -> Unit
    ) {
        // Inflated with no parent because setView attaches it to the dialog.
        val dialogView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val display = dialogView.findViewById<TextView>(com.example.helper.R.id.displayed)
        // A message whose text parses as an Int is used as a string resource id, formatted with
        // tag as its argument; any other message, such as the default sentence, is shown as plain
        // text.
        if (message.toString().toIntOrNull() != null)
            display.text = getString(message.toString().toInt(), tag)
        else
            display.text = message.toString()
        val dialog = if (oneChoice) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positive) { _, _ ->
                    // Code exécuté si "Save and exit" est choisi
                    onResult(true, true)
                }
                .create()
        } else {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setView(dialogView)
                .setPositiveButton(positive) { _, _ ->
                    // Code exécuté si "Save and exit" est choisi
                    onResult(false, true)
                }
                .setNegativeButton(negative) { _, _ ->
                    // Code exécuté si "Exit without saving" est choisi
                    onResult(false, false)
                }
                .create()
        }
        dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
        dialog.show()
    }
}
