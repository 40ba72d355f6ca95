/*
 * Draws a collapsing header above a scroll view for three pages, numbered 0 to 2, and swaps the
 * background image, gradient and header controls for each page. Every method works through
 * requireView, so callers may use setPage and the other setters only while the view exists.
 * onViewCreated registers a scroll listener and onDestroyView removes it. didScroll turns the
 * scroll offset into fades, upward shifts, a shrinking image and smaller title padding. A banner
 * ad loads unless the current user has plus, and onResume hides the banner if that changes later.
 */
package nl.dalvemex.android.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import kotlinx.android.synthetic.main.fragment_scroll_header.view.*
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.ProfileDetailActivity
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.toPx
import kotlin.math.max
import kotlin.math.min

class ScrollHeaderFragment : Fragment() {
    private var page: Int = 0
    var isOwnProfile: Boolean = false
    /**
     * Kept as a field so that onDestroyView can remove the same instance it registered.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener { didScroll() }
    /**
     * images and gradients are indexed by page, so a page outside 0..2 throws
     * IndexOutOfBoundsException in setPage.
     */
    var images = listOf(
        R.drawable.discover_background_image,
        R.drawable.chat_header_image,
        R.drawable.profile_header_image
    )
    var gradients = listOf(
        R.drawable.gradient_discover,
        R.drawable.gradient_chat,
        R.drawable.gradient_profile
    )

    /**
     * Resets the loading and message overlays, scrolls back to the top and shows the controls for
     * the new page.
     */
    fun setPage(newPage: Int) {
        page = newPage
        setLoading(false)
        setMessage(null)
        // Page 0 does not load the avatar.
        if (newPage != 0) {
            User.current?.loadAvatar(context, getImageView())
        }
        requireView().mainScrollView.scrollTo(0, 0)

        requireView().headerBackgroundImage.setImageResource(images[newPage])
        requireView().gradientOverlay.setBackgroundResource(gradients[newPage])

        requireView().headerFilterIcon.visibility = if (newPage == 0) View.VISIBLE else View.GONE

        requireView().headerButton.visibility = if (newPage == 2) View.VISIBLE else View.GONE

        requireView().headerTitle.text = if (newPage == 0) "" else User.current?.name
        requireView().headerMessage.visibility = if (newPage == 2) View.GONE else View.VISIBLE
        requireView().likeButtonsIncludeView?.visibility = if (newPage == 0) View.VISIBLE else View.GONE
        // The listener captures newPage, so each setPage call replaces it. Only the page 2 branch
        // starts the profile screen.
        requireView().headerButton.setOnClickListener {
            if (newPage == 0 && isOwnProfile) {
                activity?.finish()
            } else if (newPage == 2) {
                // Set before startActivity so that the started activity can read the user from the
                // shared field.
                ProfileDetailActivity.user = User.current
                startActivity(
                    Intent(
                        context,
                        ProfileDetailActivity::class.java
                    )
                )
            }
        }
    }

    fun setTitle(title: String?) {
        requireView().headerTitle.text = title
    }

    fun setSubTitle(subtitle: String?) {
        requireView().headerMessage.isVisible = true
        requireView().headerMessage.text = subtitle
    }

    fun getImageView(): ImageView = requireView().headerImageView

    fun setLoading(loading: Boolean) {
        requireView().loadingContainer.visibility = if (loading) View.VISIBLE else View.GONE
    }

    fun setMessage(message: String?) {
        requireView().messageContainer.visibility = if (message != null) View.VISIBLE else View.GONE
        requireView().messageField.text = message
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_scroll_header, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().mainScrollView.viewTreeObserver.addOnScrollChangedListener(scrollListener)

        if (User.current?.hasPlus == true) {
            requireView().bannerAd.visibility = View.GONE
        } else {
            // Runs only when ads are shown, and finishes before loadAd is called.
            MobileAds.initialize(context)
            requireView().bannerAd.loadAd(AdRequest.Builder().build())
        }
    }

    override fun onDestroyView() {
        // The window's observer outlives this view, so the listener is removed with it.
        view?.mainScrollView?.viewTreeObserver?.removeOnScrollChangedListener(scrollListener)
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        if (User.current?.hasPlus == true) {
            // The banner only hides here and never reloads, which covers a user who gets plus
            // after the view was created.
            if (requireView().bannerAd.visibility == View.VISIBLE) {
                requireView().bannerAd.visibility = View.GONE
            }
        }
    }

    fun didScroll() {
        val y = requireView().mainScrollView.scrollY
        // Maps 0..50dp of scroll onto an opacity of 1..0 and clamps it. At 25dp the icon and logo
        // are at 0.5 opacity, and past 50dp they are hidden. Overscroll with a negative y stays at
        // 1.
        val alpha = min(1f, max(0f, map(y, 0f, 50.toPx(), 1f, 0f)))
        requireView().headerFilterIcon.alpha = alpha
        requireView().headerLogo.alpha = alpha

        // The background follows the scroll up to 112dp. max(0, y) keeps overscroll from pushing
        // it down.
        requireView().headerBackground.translationY = -min(112.toPx(), max(0, y).toFloat())
        // Shrinks the image from full size to 0.65 over the first 82dp of scroll. At 41dp it is at
        // 0.825.
        val imageContainerScale = min(1f, max(0.65f, map(y, 0, 82.toPx(), 1, 0.65)))
        requireView().headerImageContainer.translationY = -min(82.toPx(), max(0, y).toFloat())
        requireView().headerImageContainer.scaleX = imageContainerScale
        requireView().headerImageContainer.scaleY = imageContainerScale

        // The card stops moving at 79dp, 3dp before the image container, which stops at 82dp.
        requireView().headerCard.translationY = -min(79.toPx(), max(0, y).toFloat())
        // Title padding eases from 45dp to 20dp over 0..82dp, so at 41dp it is 32.5dp, truncated
        // to whole pixels.
        requireView().headerTitle.setPadding(
            0,
            min(
                45.toPx().toInt(),
                max(20.toPx().toInt(), map(y, 0, 82.toPx(), 45.toPx().toInt(), 20.toPx().toInt()).toInt())
            ),
            0,
            0
        )
        // The like buttons only show once the first page is scrolled to its end.
        if (page == 0) {
            val scrollView = requireView().mainScrollView
            val bottom = scrollView.getChildAt(0).bottom
            // The child's bottom is at or above the viewport's bottom edge, so content shorter
            // than the screen counts as scrolled to the end at once. The buttons never show on the
            // user's own profile.
            if (bottom <= requireView().mainScrollView.height + requireView().mainScrollView.scrollY && !isOwnProfile) {
                requireView().likeButtonsIncludeView?.visibility = View.VISIBLE
            } else {
                requireView().likeButtonsIncludeView?.visibility = View.GONE
            }
        } else {
            requireView().likeButtonsIncludeView?.visibility = View.GONE
        }
    }

    // Linearly maps value from the range [from1, to1] onto [from2, to2].
    fun map(value: Number, from1: Number, to1: Number, from2: Number, to2: Number): Float =
        (value.toFloat() - from1.toFloat()) / (to1.toFloat() - from1.toFloat()) * (to2.toFloat() - from2.toFloat()) + from2.toFloat()

    companion object {
        const val filterActivityRequestCode = 191
    }
}
