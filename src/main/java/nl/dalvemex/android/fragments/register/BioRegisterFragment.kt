/*
 * Bio step of registration: getMessage rejects a blank bio and otherwise stores it on
 * User.current, then defers to the base step.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User

class BioRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_bio, container, false)
    }

    override fun getMessage(): String? {
        val bio = requireView().findViewById<EditText>(R.id.registerBioField).text.toString()

        if (bio.isBlank()) {
            return "Vertel iets over jezelf."
        }

        // Stored only after the check, so a rejected bio leaves User.current unchanged. With no
        // current user the write is skipped.
        User.current?.bio = bio

        return super.getMessage()
    }
}
