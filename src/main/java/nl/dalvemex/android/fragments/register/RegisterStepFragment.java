package nl.dalvemex.android.fragments.register;

import androidx.fragment.app.Fragment;

/**
 * Base of the register steps. The stepper asks each step for its message before moving on: null
 * means the step's input is accepted, any other text is shown and keeps the step open.
 */
public class RegisterStepFragment extends Fragment {
    public String getMessage() {
        return null;
    }

    /** The label of the stepper's next button on this step. */
    public String getButtonText() {
        return "Volgende";
    }

    /** Called just before the step is shown, so it can refresh what it shows from User.current. */
    public void updateData() {
    }
}
