/*
 * Shows the profile home screen: four buttons open HeaderActivity on different screens, and a
 * slider pages through four Dalvemex Plus perks. A Timer made with each view posts a one-page step
 * to the UI thread every two seconds, and it is cancelled together with that view. The slider's
 * adapter reports a near-endless page count and maps each position onto the four perks by
 * remainder. Because of that, the timer can keep stepping forward without ever wrapping back.
 */
package nl.dalvemex.android.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import java.util.Timer
import java.util.TimerTask
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.HeaderActivity

class ProfileFragment : HomeScreenFragment() {
    companion object {
        /**
         * Timer period in milliseconds, shared by every instance of this fragment.
         */
        private var sliderSpeed: Int = 2000
    }

    /**
     * Evaluated once, when the fragment object is constructed, not each time a view is made.
     */
    val parent = getScrollHeaderFragment()
    var timer: Timer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Page 2 is set both here and in onResume, so it is applied on first display and again on
        // every return.
        getScrollHeaderFragment()?.setPage(2)

        requireView().findViewById<LinearLayout>(R.id.settingsButton).setOnClickListener {
            val intent = Intent(context, HeaderActivity::class.java)
            // The four buttons differ only in the fragment_id extra: profile 0, media 1, settings
            // 2, Plus 3.
            intent.putExtra("fragment_id", 2)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.profileButton).setOnClickListener {
            val intent = Intent(context, HeaderActivity::class.java)
            intent.putExtra("fragment_id", 0)
            startActivity(intent)
        }

        requireView().findViewById<LinearLayout>(R.id.mediaButton).setOnClickListener {
            val intent = Intent(context, HeaderActivity::class.java)
            intent.putExtra("fragment_id", 1)
            startActivity(intent)
        }

        requireView().findViewById<Button>(R.id.dalvemexPlusButton).setOnClickListener {
            val intent = Intent(context, HeaderActivity::class.java)
            intent.putExtra("fragment_id", 3)
            startActivity(intent)
        }

        val pager = requireView().findViewById<ViewPager>(R.id.dalvemexPlusViewPager)
        pager.adapter = DalvemexPlusViewPagerAdapter()

        // Auto-advance the Plus slider every sliderSpeed milliseconds
        timer = Timer()
        // With a zero initial delay the first tick runs at once, moving page 0 to 1, then to 2 at
        // about 2000 ms. Because the rate is fixed, delayed ticks run in a quick burst to catch
        // up.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // Skips ticks once the fragment is detached, and a tick that reaches the UI thread
                // after the view is gone.
                if (isAdded) {
                    activity?.runOnUiThread {
                        view?.findViewById<ViewPager>(R.id.dalvemexPlusViewPager)?.let {
                            // Smooth-scrolls one page past the current one, treating a null lookup
                            // as page 0.
                            it.setCurrentItem((view?.findViewById<ViewPager>(R.id.dalvemexPlusViewPager)?.currentItem ?: 0) + 1, true)
                        }
                    }
                }
            }
        }, 0L, sliderSpeed.toLong())
    }

    override fun onDestroyView() {
        // Stops the timer thread with the view it was started for; a new view starts a new one.
        timer?.cancel()

        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        getScrollHeaderFragment()?.setPage(2)
    }

    inner class DalvemexPlusViewPagerAdapter : PagerAdapter() {
        val titles = listOf(
                "Meer likes per dag",
                "Onbeperkt berichten",
                "Krijg sneller matches",
                "Geen advertenties"
        )

        val subTitles = listOf(
                "Geef 25 likes en dislikes per dag!",
                "Blijf berichten sturen naar matches!",
                "Wordt tot 80% eerder vertoond.",
                "Geen reclames in jouw beeld."
        )

        val icons = listOf(
                R.drawable.ic_plus_more_likes,
                R.drawable.ic_plus_messages,
                R.drawable.ic_plus_matches,
                R.drawable.ic_plus_ads
        )

        /**
         * Each page's key object is its own inflated view, so comparing the two identifies the
         * page.
         */
        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // For example, position 5 gives index 1, the unlimited-messages perk. The three lists
            // must keep the same length and order, and titles sets the cycle length.
            val index = position % titles.count()

            val view = layoutInflater.inflate(R.layout.item_plus_slider, container, false)
            view.findViewById<ImageView>(R.id.plusIcon).setImageResource(icons[index])

            view.findViewById<TextView>(R.id.plusTitle).run {
                text = titles[index]
            }

            view.findViewById<TextView>(R.id.plusSubTitle).run {
                text = subTitles[index]
            }

            // PagerAdapter expects instantiateItem to add the page itself; destroyItem removes it
            // again.
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }

        /**
         * With Int.MAX_VALUE pages, the timer can keep adding one far longer than any session
         * lasts.
         */
        override fun getCount(): Int = Int.MAX_VALUE

        /**
         * Returning null means the adapter stores no state of its own.
         */
        override fun saveState(): Parcelable? = null
    }
}
