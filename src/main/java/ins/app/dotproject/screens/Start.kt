/*
 * Entry screen that requests the runtime permissions for location, Bluetooth and the camera, then
 * decides where to go. onCreate asks for them and posts a delayed check; asking and afterAnswer
 * let onRequestPermissionsResult run that check instead when the user is still answering. With
 * every permission granted and Helper.startBLE succeeding, it starts a scan if none is running,
 * opens Master and finishes; otherwise a dialog either closes the app or sends the user to the
 * app's system settings.
 */
package ins.app.dotproject.screens

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import ins.app.dotproject.R
import unnamed.Helper

class Start : AppCompatActivity() {
    // Runs the permission check below; what it still holds is dropped when the screen is destroyed.
    private val handler = Handler(Looper.getMainLooper())
    // True while the system permission prompt is open; the check then waits for its answer.
    private var asking = false
    /**
     * Holds the check when the 2500 ms delay ends while the prompt is still open; it is run and
     * cleared once the answer arrives.
     */
    private var afterAnswer: Runnable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.start_screen)
        val rootView = findViewById<View>(R.id.rootview)
        Helper.setInsets(
            this,
            rootView,
            window,
            com.example.helper.R.color.olyntech_background,
            com.example.helper.R.color.olyntech_background
        )
        Helper.initLog(this)

        // From Android 12 (API 31) the list adds BLUETOOTH_SCAN and BLUETOOTH_CONNECT, giving
        // seven entries instead of five.
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // if system is Android 12
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.CAMERA
            )
        }
        // One popup view serves whichever dialog the check shows; since the check runs at most
        // once, the view is never given to two dialogs.
        val popupView = layoutInflater.inflate(com.example.helper.R.layout.popup_perso, null)
        val display = popupView.findViewById<TextView>(com.example.helper.R.id.displayed)
        // asking is set only if something is missing before the request; with everything already
        // granted it stays false and the check runs directly at 2500 ms.
        asking = !Helper.hasPermissions(permissions, this)
        Helper.askPerm(this, permissions)
        // Permissions are checked once, 2500 ms after the request, or when the user answers the
        // request if that comes later.
        val check = Runnable {
            if (Helper.hasPermissions(permissions, this)) {
                // If startBLE returns false, the only choice is a button that finishes the
                // activity.
                if (!Helper.startBLE(this, this)) {
                    display.text = getString(R.string.perm_ble)
                    val dialog = AlertDialog.Builder(this)
                        .setTitle("Initialisation")
                        .setView(popupView)
                        .setPositiveButton("Close the App") { _, _ ->
                            finish()
                        }
                        .create()
                    dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
                    dialog.show()
                } else {
                    // A scan is started only if none is running, then Master replaces this screen.
                    if (!Helper.isScanning())
                        Helper.scanLeDevice(this, true)
                    startActivity(Intent(this, Master::class.java))
                    finish()
                }
            } else {
                display.text = getString(R.string.allow_permissions)
                val dialog = AlertDialog.Builder(this)
                    .setTitle("Initialisation")
                    .setView(popupView)
                    .setPositiveButton("Close the App") { _, _ ->
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null)
                        )

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                        finish()
                    }
                    .create()
                dialog.window?.setBackgroundDrawableResource(com.example.helper.R.drawable.popup_background)
                dialog.show()
            }
        }
        // Answered at 1000 ms: onRequestPermissionsResult clears asking with no afterAnswer yet,
        // so the check runs at 2500 ms. Answered at 4000 ms: the post stores the check and the
        // answer runs it.
        handler.postDelayed({ if (asking) afterAnswer = check else check.run() }, 2500)
    }

    @Deprecated("Deprecated in ComponentActivity")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // asking is cleared before the stored check runs, so a late answer triggers exactly one
        // check.
        asking = false
        afterAnswer?.run()
        afterAnswer = null
    }

    override fun onDestroy() {
        // Removing pending callbacks keeps the delayed check from running after the screen is
        // destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
