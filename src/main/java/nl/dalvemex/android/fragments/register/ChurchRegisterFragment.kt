/*
 * Registration step where the user picks a church denomination from a list. Touching the field
 * calls pickChurch, which fetches Church.churches from DalvemexApi behind a loading dialog when
 * the shared list is empty. It then opens a MaterialDialog of church names. Picking an item stores
 * that Church on User.current and writes its name into the field. isPickingChurch blocks duplicate
 * dialogs and is cleared on selection or dismissal. getMessage holds the user on this step until a
 * church is set.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.callbacks.onDismiss
import com.afollestad.materialdialogs.list.listItems
import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.extensions.showLoadingDialog

class ChurchRegisterFragment : RegisterStepFragment() {
    var isPickingChurch: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_church, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<EditText>(R.id.registerChurchField).setOnTouchListener { v, event ->
            if(!isPickingChurch) {
                isPickingChurch = true
                pickChurch()
            }
            true
        }

        requireView().findViewById<TextView>(R.id.churchPickTitle).text = "Dat is een mooie leeftijd ${User.current?.name}, waar voel jij je fijn bij?"
    }

    private fun pickChurch() {
        // Church.churches is a shared list, so the network call happens only while it is empty,
        // and later openings reuse the cached entries.
        if (Church.churches.size == 0) {
            val progress = this.context?.showLoadingDialog()

            DalvemexApi.getAllChurches { churches, error ->
                progress?.dismiss()

                // On an error the cached list is left unchanged. The dialog still opens with
                // whatever is cached, which is an empty list after a failed first load.
                if (error == null && churches != null) {
                    Church.churches = churches.toMutableList()
                }

                openChurchDialog()
            }
        } else {
            openChurchDialog()
        }
    }

    private fun openChurchDialog() {
        MaterialDialog(requireContext())
            .title(text = "Kies je kerkstroming")
            .listItems(items = Church.churches.map { church -> church.name!! }, waitForPositiveButton = false) { dialog, index, _ ->
                isPickingChurch = false
                // index is a position in the mapped names list. That list keeps the order of
                // Church.churches, so the index points back to the matching Church.
                User.current?.church = Church.churches[index]
                updateField()
                dialog.dismiss()
            }
            .positiveButton(text = "Sluiten")

            .onDismiss {
                // Closing without a choice, by back or by the close button, resets the flag so the
                // field can reopen the dialog.
                isPickingChurch = false
            }
            .show()
    }

    fun updateField() {
        val field = requireView().findViewById<EditText>(R.id.registerChurchField)

        // When no church is set the name is null, and setText(null) leaves the field empty.
        field.setText(User.current?.church?.name)
    }

    override fun getMessage(): String? {
        if (User.current?.church == null) {
            return "Kies je kerkstroming"
        }

        return super.getMessage()
    }
}
