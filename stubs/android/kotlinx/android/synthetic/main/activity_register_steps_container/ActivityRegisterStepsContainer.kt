// Stands in for the Kotlin Android Extensions accessors of layout activity_register_steps_container (on an Activity).
package kotlinx.android.synthetic.main.activity_register_steps_container

import android.app.Activity
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import nl.dalvemex.android.R
import nl.dalvemex.android.views.NonSwipeableViewPager

/**
 * Each read calls findViewById anew, while Kotlin Android Extensions caches the views it finds on
 * an Activity.
 */
val Activity.registerViewPager: NonSwipeableViewPager get() = findViewById(R.id.registerViewPager)
val Activity.registerNextButton: TextView get() = findViewById(R.id.registerNextButton)
val Activity.registerBackButton: View get() = findViewById(R.id.registerBackButton)
val Activity.registerScrollView: ScrollView get() = findViewById(R.id.registerScrollView)
val Activity.stepperCurrentNumber: TextView get() = findViewById(R.id.stepperCurrentNumber)
val Activity.stepperTotalNumber: TextView get() = findViewById(R.id.stepperTotalNumber)
val Activity.stepperContainer: View get() = findViewById(R.id.stepperContainer)
val Activity.dalvemexLogo: View get() = findViewById(R.id.dalvemexLogo)
