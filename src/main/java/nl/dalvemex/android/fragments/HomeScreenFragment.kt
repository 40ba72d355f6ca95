package nl.dalvemex.android.fragments

import androidx.fragment.app.Fragment

open class HomeScreenFragment: Fragment() {

    /**
     * Null when detached or when no header fragment has this tag.
     */
    open fun getScrollHeaderFragment(): ScrollHeaderFragment?
        = fragmentManager?.findFragmentByTag("ScrollHeaderFragment") as? ScrollHeaderFragment
}
