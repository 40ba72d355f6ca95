// Stands in for Google Mobile Ads (play-services-ads, not served here): no ad service, nothing shows.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

object MobileAds {
    fun initialize(context: Context?) {}
}

class AdRequest {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

/** An empty banner; [loadAd] loads nothing. */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun loadAd(request: AdRequest) {}
}
