/*
 * Registration step for accepting the terms. The check box writes User.current.termsAccepted on
 * each change, and getMessage lets the step pass only when the flag is true.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class TermsRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_terms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val checkBox = view.findViewById<CheckBox>(R.id.registerTermsCheckBox)
        // Restores the box from User.current, so returning to this step keeps an earlier tick;
        // null counts as unticked.
        checkBox.isChecked = User.current?.termsAccepted == true
        checkBox.setOnCheckedChangeListener { _, checked ->
            User.current?.termsAccepted = checked
        }
    }

    override fun getMessage(): String? {
        // A null user or a null flag both count as not accepted.
        if (User.current?.termsAccepted != true) {
            return "Ga akkoord met de voorwaarden om verder te gaan."
        }

        return super.getMessage()
    }
}
