/*
 * Registration step for job, study and study level. The level field is filled from User.current
 * and opens a picker on tap, which stores the chosen level at once. Job and study are read and
 * stored only when the stepper asks getMessage.
 */
package nl.dalvemex.android.fragments.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.extensions.showStudyLevelPicker

class JobStudyRegisterFragment : RegisterStepFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register_job_study, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val levelField = view.findViewById<EditText>(R.id.registerStudyLevelField)
        levelField.setText(User.current?.studyLevel?.name)

        // As in EditProfileFragment, a tap opens the level picker instead of the keyboard.
        levelField.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // The second callback is left empty, so nothing changes on that path.
                context?.showStudyLevelPicker({
                    User.current?.studyLevel = it
                    levelField.setText(it.name)
                }, {})
            }
            // Returning true consumes every touch, so the field never takes focus or shows the
            // keyboard, and the picker opens once per tap, on ACTION_UP.
            true
        }
    }

    override fun getMessage(): String? {
        val job = requireView().findViewById<EditText>(R.id.registerJobField).text.toString()
        val study = requireView().findViewById<EditText>(R.id.registerStudyField).text.toString()

        // At least one of job or study is needed, as when editing the profile.
        if (job.isBlank() && study.isBlank()) {
            return "Vul minimaal een baan of studie in."
        }

        // Both are stored even when one is blank, e.g. job "Leraar" with an empty study stores the
        // empty study.
        User.current?.job = job
        User.current?.study = study

        return super.getMessage()
    }
}
