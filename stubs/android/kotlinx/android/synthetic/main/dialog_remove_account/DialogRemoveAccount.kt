// Stands in for the Kotlin Android Extensions accessors of layout dialog_remove_account (on an Activity).
package kotlinx.android.synthetic.main.dialog_remove_account

import android.app.Activity
import android.view.View
import nl.dalvemex.android.R

val Activity.removeAccountButton: View get() = findViewById(R.id.removeAccountButton)
val Activity.backButton: View get() = findViewById(R.id.backButton)
val Activity.contactButton: View get() = findViewById(R.id.contactButton)
