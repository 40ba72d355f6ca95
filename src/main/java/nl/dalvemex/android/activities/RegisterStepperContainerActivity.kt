/*
 * Runs sign-up as a series of step fragments in a pager that moves only through the Next and Back
 * buttons. setFragments builds the step list once, and whether the current user has a Facebook
 * access token decides if the email and password steps are included. The pager adapter serves
 * pages straight from that list. Next asks the visible step for a message and moves on only when
 * there is none. Every move is followed by updateStepper, which keeps the counter and button label
 * in step with the page, while all steps collect their data in the shared User.current.
 */
package nl.dalvemex.android.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import com.afollestad.materialdialogs.MaterialDialog
import kotlinx.android.synthetic.main.activity_register_steps_container.*
import nl.dalvemex.android.R
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.fragments.register.BioRegisterFragment
import nl.dalvemex.android.fragments.register.BirthdateRegisterFragment
import nl.dalvemex.android.fragments.register.ChurchRegisterFragment
import nl.dalvemex.android.fragments.register.EmailRegisterFragment
import nl.dalvemex.android.fragments.register.HobbiesRegisterFragment
import nl.dalvemex.android.fragments.register.JobStudyRegisterFragment
import nl.dalvemex.android.fragments.register.LocationRegisterFragment
import nl.dalvemex.android.fragments.register.NameRegisterFragment
import nl.dalvemex.android.fragments.register.PasswordRegisterFragment
import nl.dalvemex.android.fragments.register.ProfilePictureRegisterFragment
import nl.dalvemex.android.fragments.register.RegisterStepFragment
import nl.dalvemex.android.fragments.register.TermsRegisterFragment
import nl.dalvemex.android.views.NonSwipeableViewPager

class RegisterStepperContainerActivity: AppCompatActivity() {

    /**
     * Page order is list order: adapter positions, the restore lookup and updateStepper all index
     * straight into this list.
     */
    val fragments: MutableList<RegisterStepFragment> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_steps_container)

        // This runs before User.current is ensured below; with no current user the token reads as
        // null, so the email and password steps are included.
        if (fragments.isEmpty()) {
            setFragments()
        }
        // After a restore the pager shows the steps the fragment manager kept, so those take the
        // places of the new ones.
        fragments.indices.forEach { i ->
            (supportFragmentManager.findFragmentByTag("android:switcher:${R.id.registerViewPager}:$i") as? RegisterStepFragment)?.let { fragments[i] = it }
        }

        // Make sure there is a user object to collect the registration data in
        if (User.current == null) {
            User.current = User()
        }

        // Facebook users use their access token as password
        User.current?.facebookAccessToken?.let {
            User.current?.password = it
        }

        // Returning false leaves each touch unconsumed by this listener, so the pager's own touch
        // handling still decides what happens.
        registerViewPager.setOnTouchListener { _, _ ->
            false
        }

        // Only the visible step is resumed and the others stay at most started; this adapter tags
        // its fragments "android:switcher:<pager id>:<position>", which is what the restore lookup
        // above searches for.
        registerViewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            // Starting at -1 makes the first setPrimaryItem call always count as a change of page.
            private var mCurrentPosition = -1

            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
                super.setPrimaryItem(container, position, `object`)

                if (position != mCurrentPosition) {
                    val fragment = `object` as? Fragment
                    val pager = container as? NonSwipeableViewPager
                    // If the page view is not created yet, the position is left unrecorded so a
                    // later call measures it again.
                    if (fragment?.view != null) {
                        mCurrentPosition = position
                        pager?.measureCurrentView(fragment.view!!)
                    }
                }
            }
        }

        registerNextButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val adapter = registerViewPager.adapter as FragmentPagerAdapter
                val registerFragment = adapter.getItem(registerViewPager.currentItem) as? RegisterStepFragment

                // A non-null message means the step is not complete; it is shown in a dialog and
                // the page does not move.
                if (registerFragment?.message == null) {
                    hideKeyboard()
                    registerViewPager.setCurrentItem(registerViewPager.currentItem + 1, true)
                    updateStepper()

                    //call this so this fragment has the correct data after coming from another fragment
                    if (adapter.count > registerViewPager.currentItem) {
                        val nextFragment = adapter.getItem(registerViewPager.currentItem) as? RegisterStepFragment
                        nextFragment?.updateData()
                    }
                    // Each new step starts scrolled to the top, whatever the previous step's
                    // scroll position was.
                    registerScrollView.fullScroll(ScrollView.FOCUS_UP)
                } else {
                    MaterialDialog(this@RegisterStepperContainerActivity).show {
                        message(text = registerFragment?.message)
                        positiveButton(text= "OK")
                    }
                }
            }
        })

        registerBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // On the first step this closes the activity without replacing User.current,
                // unlike the system back press below.
                if (registerViewPager.currentItem > 0) {
                    registerViewPager.setCurrentItem(registerViewPager.currentItem - 1, true)
                    updateStepper()
                } else {
                    finish()
                }
            }
        })

        updateStepper()
    }

    /**
     * Without a Facebook token this gives 11 steps (six first steps, email, profile picture,
     * password, terms, location); with a token it gives 9.
     */
    private fun setFragments() {
        val firstSteps = arrayOf(
                NameRegisterFragment(),
                BirthdateRegisterFragment(),
                ChurchRegisterFragment(),
                JobStudyRegisterFragment(),
                BioRegisterFragment(),
                HobbiesRegisterFragment()
        )

        fragments.addAll(firstSteps)

        // The Elvis result is thrown away; it only makes the add run when the token is null.
        User.current?.facebookAccessToken
                ?:
                fragments.add(EmailRegisterFragment())

        fragments.add(ProfilePictureRegisterFragment())

        User.current?.facebookAccessToken
                ?:
                fragments.add(PasswordRegisterFragment())

        val lastSteps = arrayOf(
                TermsRegisterFragment(),
                LocationRegisterFragment()
        )

        fragments.addAll(lastSteps)
    }

    override fun onBackPressed() {
        if (registerViewPager.currentItem > 0) {
            registerViewPager.setCurrentItem(registerViewPager.currentItem - 1, true)
            updateStepper()
        } else {
            // Leaving from the first step throws away the collected data by putting a fresh User
            // in its place.
            User.current = User()
            super.onBackPressed()
        }
    }

    private fun updateStepper() {
        // Example: on the first of 11 steps the counter reads "2/12", and on the last step it
        // reads "12/12".
        val index = registerViewPager.currentItem + 2
        val totalSteps = fragments.size + 1

        stepperCurrentNumber.text = index.toString()
        stepperTotalNumber.text = "/" + totalSteps

        // The button label comes from the visible step, so each step can set its own Next text.
        registerNextButton.text = fragments[registerViewPager.currentItem].buttonText.toString()

        if (index > totalSteps) {
            stepperContainer.visibility = View.GONE
            dalvemexLogo.visibility = View.VISIBLE
        } else {
            stepperContainer.visibility = View.VISIBLE
            dalvemexLogo.visibility = View.GONE
        }
    }
}
