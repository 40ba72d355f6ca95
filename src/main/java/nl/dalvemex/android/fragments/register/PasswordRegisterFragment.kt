/*
 * Registration step for the password; getMessage stores any non-empty input on User.current.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class PasswordRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_password, container, false)
    }

    override fun getMessage(): String? {
        val password = requireView().findViewById<EditText>(R.id.registerPasswordField).text.toString()

        // isEmpty, unlike the blank checks of the other steps, so a password made only of spaces
        // is accepted.
        if (password.isEmpty()) {
            return "Kies een wachtwoord."
        }

        User.current?.password = password

        return super.getMessage()
    }
}
