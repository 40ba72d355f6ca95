/*
 * Registration step for the email address. It fills the field from User.current when a value
 * exists. In getMessage it checks the typed text against a pattern and copies the text into
 * User.current only when the check passes.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class EmailRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (User.current?.email != null) {
            requireView().findViewById<EditText>(R.id.registerEmailField).setText(User.current?.email)
        }

        super.onViewCreated(view, savedInstanceState)
    }

    override fun getMessage(): String? {
        val email = requireView().findViewById<EditText>(R.id.registerEmailField).text

        if (!"[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}".toRegex().matches(email)) {
            return "Vul een geldig emailadres in."
        }

        // Runs only after a successful match, so invalid input never overwrites an email stored
        // earlier.
        User.current?.email = requireView().findViewById<EditText>(R.id.registerEmailField).text.toString()

        return super.getMessage()
    }
}
