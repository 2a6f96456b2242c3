package unnamed

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.example.helper.R

/**
 * Loading or confirmation popup whose text is Helper.getDialText(); Helper.getConfirmDialog() picks a
 * spinner without a button or an OK button without a spinner.
 */
class showLoading: DialogFragment() {

    @SuppressLint("ResourceAsColor")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Création du ProgressBar
        val progressBar = ProgressBar(requireContext()).apply {
            isIndeterminate = true
            // Size is in raw pixels, so it looks smaller on dense screens.
            layoutParams = LinearLayout.LayoutParams(100, 100) // Taille du ProgressBar
        }

        // Ajout d'un texte explicatif
        val loadingText = TextView(requireContext()).apply {
            id = android.R.id.message // Found again by updateMessage
            text = Helper.getDialText() // Texte à afficher
            textSize = 20f
            setPadding(20, 0, 20, 0) // Espacement autour du texte
            setTextColor(ContextCompat.getColor(context, R.color.white))
        }

        // Ajout d'une mise en page horizontale pour la progression et le texte
        val container = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            // In confirm mode the spinner is left out so only the message and the OK button show.
            if (!Helper.getConfirmDialog()) {
                addView(progressBar)
            }
            addView(loadingText)
            setPadding(25, 25, 25, 25) // Espacement autour de l'ensemble
        }

        if (Helper.getConfirmDialog()) {
            return AlertDialog.Builder(requireContext()).apply {
                setView(container)
                setCancelable(false) // Empêche d'annuler avec le bouton retour
                // The empty handler still gives an OK button, and AlertDialog closes the dialog
                // when it is pressed.
                setPositiveButton("OK") { _, _ -> }

            }.create().also { dialog ->
                dialog.setCanceledOnTouchOutside(false) // Empêche de fermer avec un clic à l'extérieur
                // The window exists once create() has run, so the non-null assertion holds here.
                dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            }.also { it.show() }
        } else {
            // Without a button and with cancelling disabled, only code can close this dialog.
            return AlertDialog.Builder(requireContext()).apply {
                setView(container)
                setCancelable(false) // Empêche d'annuler avec le bouton retour
            }.create().also { dialog ->
                dialog.setCanceledOnTouchOutside(false) // Empêche de fermer avec un clic à l'extérieur
                dialog.window!!.setBackgroundDrawableResource(R.drawable.popup_background)
            }.also { it.show() }
        }
    }

    // Fonction pour mettre à jour le message de la boîte de dialogue
    fun updateMessage(msg: String) {
        // Accéder au TextView dans le dialogue
        val dialog = dialog
        // The custom view's text carries android.R.id.message; before the dialog exists nothing
        // happens.
        val messageView = dialog?.findViewById<TextView>(android.R.id.message)
        messageView?.text = msg
    }

    // Extension function to check if a dialog is already shown
    fun FragmentManager.isDialogShown(tag: String): Boolean {
        // True when any fragment holds the tag, even one whose dialog has been dismissed but not
        // yet removed.
        return findFragmentByTag(tag) != null
    }

}
