/*
 * Shows a non-cancelable update prompt with a centred title above two equal-width buttons, "Mettre
 * à jour" and "Ignorer". Each button forwards to its own listener callback and then dismisses the
 * fragment, so at most one callback runs per display. The layout is built in code and handed to an
 * AlertDialog, which gets the shared popup background.
 */
package unnamed

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.example.helper.R

/**
 * The listener comes through the constructor. A fragment rebuilt by the system, after a rotation
 * or a restore, has none, so it closes itself.
 */
class update_available(private val listener : UpdateDialogListener? = null): DialogFragment() {

    /**
     * Callbacks for the two buttons: the update button calls onUpdateConfirmed and the ignore
     * button calls onUpdateIgnored.
     */
    interface UpdateDialogListener {
        fun onUpdateConfirmed()
        fun onUpdateIgnored()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (listener == null) dismissAllowingStateLoss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = TextView(requireContext()).apply {
            text = "Une mise à jour est disponible"
            textSize = 20f
            gravity = Gravity.CENTER
            setPadding(16, 0, 16, 0)
        }


        // Bouton Mettre à jour
        val updateButton = Button(requireContext()).apply {
            text = "Mettre à jour"
            textSize = 15f
            background = ContextCompat.getDrawable(context, R.drawable.important_button_background)
            setPadding(8, 8, 8, 8)
            // The callback runs before dismiss(); when the listener is null, the button only
            // closes the dialog.
            setOnClickListener {
                listener?.onUpdateConfirmed()
                dismiss()
            }
        }
        // Bouton Ignorer
        val ignoreButton = Button(requireContext()).apply {
            text = "Ignorer"
            textSize = 15f
            background = ContextCompat.getDrawable(context, R.drawable.important_button_background)
            setPadding(8,8,8,8)
            setOnClickListener {
                listener?.onUpdateIgnored()
                dismiss()
            }
        }

        // Width 0 with weight 1f on both buttons splits the row evenly, and the two 15 px margins
        // leave a 30 px gap between them.
        val updateButtonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginEnd = 15
        }
        val ignoreButtonParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            marginStart = 15
        }

        val buttonContainer = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            addView(updateButton, updateButtonParams)
            addView(ignoreButton, ignoreButtonParams)
            setPadding(10, 75, 10, 25)
        }

        // Regrouper les éléments principaux dans un LinearLayout vertical
        val containerLayout = LinearLayout(requireContext()).apply {
            orientation=LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(title)
            addView(buttonContainer)
            setPadding(10, 25, 10, 25)
        }

        // setCancelable(false) together with setCanceledOnTouchOutside(false) leaves the two
        // buttons as the only way to close the dialog.
        return AlertDialog.Builder(requireContext())
            .setView(containerLayout)
            .setCancelable(false)
            .create()
            .also { dialog ->
                dialog.setCanceledOnTouchOutside(false)
                // window!! relies on create() having given the dialog a window, and the drawable
                // replaces the default frame background.
                dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            }.also {
                it.show()
        }
    }
}
