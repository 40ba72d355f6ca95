package nl.dalvemex.android

import android.content.res.Resources

/** Converts dp to px with the system display metrics. */
fun Int.toPx(): Float = this * Resources.getSystem().displayMetrics.density
