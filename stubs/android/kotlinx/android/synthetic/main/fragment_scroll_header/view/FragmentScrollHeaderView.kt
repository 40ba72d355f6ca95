// Stands in for the Kotlin Android Extensions accessors of layout fragment_scroll_header (on a View).
package kotlinx.android.synthetic.main.fragment_scroll_header.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.gms.ads.AdView
import nl.dalvemex.android.R

/**
 * Each property looks up its view in the scroll header layout by id, afresh on every read; nothing
 * is cached.
 */
val View.mainScrollView: NestedScrollView get() = findViewById(R.id.mainScrollView)
val View.headerBackgroundImage: ImageView get() = findViewById(R.id.headerBackgroundImage)
val View.gradientOverlay: View get() = findViewById(R.id.gradientOverlay)
val View.headerFilterIcon: ImageView get() = findViewById(R.id.headerFilterIcon)
val View.headerButton: TextView get() = findViewById(R.id.headerButton)
val View.headerTitle: TextView get() = findViewById(R.id.headerTitle)
val View.headerMessage: TextView get() = findViewById(R.id.headerMessage)
val View.likeButtonsIncludeView: View? get() = findViewById(R.id.likeButtonsIncludeView)
val View.headerImageView: ImageView get() = findViewById(R.id.headerImageView)
val View.loadingContainer: View get() = findViewById(R.id.loadingContainer)
val View.messageContainer: View get() = findViewById(R.id.messageContainer)
val View.messageField: TextView get() = findViewById(R.id.messageField)
val View.bannerAd: AdView get() = findViewById(R.id.bannerAd)
val View.headerLogo: View get() = findViewById(R.id.headerLogo)
val View.headerBackground: View get() = findViewById(R.id.headerBackground)
val View.headerImageContainer: View get() = findViewById(R.id.headerImageContainer)
val View.headerCard: View get() = findViewById(R.id.headerCard)
