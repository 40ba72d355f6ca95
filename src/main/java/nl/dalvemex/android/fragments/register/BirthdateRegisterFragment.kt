/*
 * Registration step that collects the user's birth date through a date picker and refuses ages
 * under 18. Touching the field opens a DatePickerDialog preset to today minus 18 years. The chosen
 * date is written into User.current and shown back in the field by updateField. isPickingDate
 * stops repeated touch events from stacking dialogs and is cleared when a date is set or the
 * dialog is cancelled. getMessage returns an error text while no date is set or the date is too
 * recent, and otherwise defers to the base class.
 */
package nl.dalvemex.android.fragments.register

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.text.DateFormat
import java.util.Calendar
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class BirthdateRegisterFragment : RegisterStepFragment() {
    var isPickingDate: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_birthdate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Shows a date chosen earlier again when the view is recreated, for example after going
        // back a step.
        if (User.current?.dateOfBirth != null) {
            updateField()
        }

        requireView().findViewById<EditText>(R.id.registerBirthdayField).setOnTouchListener { v, event ->
            if(!isPickingDate) {
                isPickingDate = true
                pickDate()
            }
            // Returning true consumes every touch, so the EditText never handles it itself and
            // acts only as a trigger for the picker.
            true
        }

        updateData()
    }

    override fun updateData() {
        val textView = requireView().findViewById<TextView>(R.id.birthdayText)

        textView?.text = "Welkom, ${User.current?.name}! Wanneer ben je geboren?"
    }

    private fun pickDate() {
        // The picker opens on the date exactly 18 years ago
        val eighteenYearsAgo = Calendar.getInstance()
        eighteenYearsAgo.add(Calendar.YEAR, -18)

        var dialog = DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener { datePicker, year, month, day ->
            isPickingDate = false

            // getInstance starts at the current moment, so only year, month and day are replaced
            // and the stored date keeps today's time of day. The picker's month is zero-based, the
            // same as Calendar.MONTH.
            val newDate = Calendar.getInstance()

            newDate.set(Calendar.YEAR, year)
            newDate.set(Calendar.MONTH, month)
            newDate.set(Calendar.DAY_OF_MONTH, day)

            User.current?.dateOfBirth = newDate.time

            updateField()
        }, eighteenYearsAgo.get(Calendar.YEAR),  eighteenYearsAgo.get(Calendar.MONTH), eighteenYearsAgo.get(Calendar.DAY_OF_MONTH))

        dialog.setOnCancelListener {
            isPickingDate = false
        }

        dialog.show()
    }

    fun updateField() {
        val field = requireView().findViewById<EditText>(R.id.registerBirthdayField)
        // getDateInstance uses the default style and locale, so the text shown depends on the
        // device settings.
        val formatter = DateFormat.getDateInstance()

        field.setText(formatter.format(User.current?.dateOfBirth))
    }

    override fun getMessage(): String? {
        val dob = User.current?.dateOfBirth

        if (dob == null) {
            return "Kies je geboortedag"
        }

        val minAge = Calendar.getInstance()
        minAge.add(Calendar.YEAR, -18)

        // Compares epoch milliseconds against now minus 18 years. A birth date even one
        // millisecond later than that cutoff is rejected, while one equal to or earlier than it
        // passes.
        if (User.current?.dateOfBirth!!.time > minAge.time.time) {
            return "Je moet minimaal 18 jaar zijn om Dalvemex te gebruiken."
        }

        return super.getMessage()
    }
}
