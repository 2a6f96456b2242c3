/*
 * Tests ScanSettings against the "savedInstance" preferences. Stored scanSeq, multiTimeout and
 * toastValue fill the fields. Save writes the fields back and closes the screen, and back after an
 * edit asks before leaving.
 */
package ins.app.dotproject.screens

import android.content.Context
import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.ToggleButton
import ins.app.dotproject.AppTest
import ins.app.dotproject.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScanSettingsTest : AppTest() {

    private val prefs get() = app.getSharedPreferences("savedInstance", Context.MODE_PRIVATE)

    private fun settingsWithStoredValues(): ScanSettings {
        prefs.edit().putInt("scanSeq", 5).putInt("multiTimeout", 60).putBoolean("toastValue", true).commit()
        return launch(ScanSettings::class.java).get()
    }

    @Test
    fun storedValuesAreShownAndSaved() {
        val screen = settingsWithStoredValues()
        assertEquals("5", screen.findViewById<EditText>(R.id.scanSeq).text.toString())
        assertEquals("60", screen.findViewById<EditText>(R.id.multiTimeout).text.toString())
        assertTrue(screen.findViewById<ToggleButton>(R.id.needToast).isChecked)
        screen.findViewById<EditText>(R.id.scanSeq).setText("7")
        screen.findViewById<EditText>(R.id.multiTimeout).setText("")
        screen.findViewById<ToggleButton>(R.id.needToast).isChecked = false
        screen.findViewById<Button>(R.id.save).performClick()
        assertEquals(7, prefs.getInt("scanSeq", 0))
        // The emptied field is saved as 120.
        assertEquals(120, prefs.getInt("multiTimeout", 0))
        assertEquals(false, prefs.getBoolean("toastValue", true))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun backAfterAnEditAsksBeforeLeaving() {
        // Each pass relaunches with scanSeq 5 stored. Refusing leaves 5 stored, accepting stores
        // the edited 9, and the screen closes either way.
        for ((answer, stored) in listOf(DialogInterface.BUTTON_NEGATIVE to 5, DialogInterface.BUTTON_POSITIVE to 9)) {
            val screen = settingsWithStoredValues()
            screen.findViewById<EditText>(R.id.scanSeq).setText("9")
            screen.onBackPressedDispatcher.onBackPressed()
            idle()
            press("Are you sure you want to exit without saving the changes ?", answer)
            assertEquals(stored, prefs.getInt("scanSeq", 0))
            assertTrue(screen.isFinishing)
        }

        val screen = settingsWithStoredValues()
        // Editing only multiTimeout also brings up the question, and accepting stores 45.
        screen.findViewById<EditText>(R.id.multiTimeout).setText("45")
        screen.onBackPressedDispatcher.onBackPressed()
        idle()
        press("Are you sure you want to exit without saving the changes ?", DialogInterface.BUTTON_POSITIVE)
        assertEquals(45, prefs.getInt("multiTimeout", 0))
    }
}
