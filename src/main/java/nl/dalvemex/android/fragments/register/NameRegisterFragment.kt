/*
 * Registration step for the first name. The field is prefilled from User.current and is checked
 * when the stepper asks getMessage.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class NameRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A name that came from Facebook is shown so it can be kept or changed.
        view.findViewById<EditText>(R.id.registerNameField).setText(User.current?.name)
    }

    override fun getMessage(): String? {
        val name = requireView().findViewById<EditText>(R.id.registerNameField).text.toString()

        // isBlank also rejects whitespace-only input such as "  ". Accepted text is stored as
        // typed, so " Anna " keeps its spaces.
        if (name.isBlank()) {
            return "Vul je voornaam in."
        }

        User.current?.name = name

        return super.getMessage()
    }
}
