// Stands in for the Kotlin Android Extensions accessors of layout dialog_verify_email (on an Activity).
package kotlinx.android.synthetic.main.dialog_verify_email

import android.app.Activity
import android.view.View
import nl.dalvemex.android.R

val Activity.sendMailButton: View get() = findViewById(R.id.sendMailButton)
val Activity.backButton: View get() = findViewById(R.id.backButton)
