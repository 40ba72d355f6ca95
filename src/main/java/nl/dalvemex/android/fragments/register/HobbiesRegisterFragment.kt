/*
 * Registration step where the user picks hobbies. When its view is created, it makes sure the
 * current user has a hobby list, fetches every hobby from the API and fills a flex layout with
 * toggleable items built from the shared Hobby.allHobbies list. Tapping an item adds the hobby to
 * User.current or removes it, then restyles the item. Until three are picked, the step's message
 * asks for more.
 */
package nl.dalvemex.android.fragments.register

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.flexbox.FlexboxLayout

import nl.dalvemex.android.R
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.HobbyService
import nl.dalvemex.android.data.model.Hobby
import nl.dalvemex.android.data.model.User

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class HobbiesRegisterFragment: RegisterStepFragment() {
    private val hobbyViews = mutableListOf<View>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_register_hobbies, container, false)
    }

    private fun setHobbyViews() {
        // Clears items from an earlier build, so a repeated rebuild does not show each hobby
        // twice.
        requireView().findViewById<FlexboxLayout>(R.id.hobbiesFlexLayout).removeAllViewsInLayout()

        for (hobby in Hobby.allHobbies) {
            // The flex layout is passed only for layout params (attach is false). The item is
            // attached by addView below.
            val view = layoutInflater.inflate(R.layout.item_hobby, requireView().findViewById<FlexboxLayout>(R.id.hobbiesFlexLayout), false)
            hobbyViews.add(view)

            view.findViewById<TextView>(R.id.hobbyTextView).text = hobby.name
            view.findViewById<TextView>(R.id.hobbyTextView).setOnClickListener {v ->
                // A missing user or hobby list counts as selected
                val selected = User.current?.hobbies?.count { it.id == hobby.id } != 0
                if (selected) {
                    User.current?.hobbies?.remove(hobby)
                }
                else {
                    User.current?.hobbies?.add(hobby)
                }
                // Restyles to the opposite of the state read before the change.
                enableHobbyItem(v, !selected)
            }

            // Items start in the layout's own style unless the user already has the hobby, matched
            // by id as in the click handler.
            if (User.current?.hobbies?.count { it.id == hobby.id } != 0) {
                enableHobbyItem(view, true)
            }

            requireView().findViewById<FlexboxLayout>(R.id.hobbiesFlexLayout).addView(view)
        }
    }

    /**
     * Switches an item between its selected and unselected background, text colour and add icon. A
     * null view or a missing child is skipped by the safe calls. With the default enable of false
     * it applies the unselected style.
     */
    fun enableHobbyItem(view: View?, enable: Boolean = false) {
        view?.findViewById<TextView>(R.id.hobbyTextView)?.setBackgroundResource(if (enable) R.drawable.hobby_selected_background else R.drawable.hobby_background)
        view?.findViewById<TextView>(R.id.hobbyTextView)?.setTextColor(if (enable) resources.getColor(R.color.colorDiscover) else Color.WHITE)
        view?.findViewById<ImageView>(R.id.hobbyAddIcon)?.setImageResource(if (enable) R.drawable.ic_hobby_added else R.drawable.ic_hobby_add)
        view?.findViewById<ImageView>(R.id.hobbyAddIcon)?.invalidate()
    }

    private fun loadHobbies() {
        // The spinner stays visible until one of the callbacks hides it.
        requireView().findViewById<ProgressBar>(R.id.hobbiesProgressbar).visibility = View.VISIBLE
        DalvemexApi
            .service
            .create(HobbyService::class.java)
            .hobbies
            .enqueue(object: Callback<List<Hobby>> {
                override fun onFailure(call: Call<List<Hobby>>, t: Throwable) {
                    // On failure the items stay as they were. The view? guard covers a step whose
                    // view is gone before the callback.
                    view?.findViewById<ProgressBar>(R.id.hobbiesProgressbar)?.visibility = View.GONE
                }
                override fun onResponse(call: Call<List<Hobby>>, response: Response<List<Hobby>>) {
                    view?.findViewById<ProgressBar>(R.id.hobbiesProgressbar)?.visibility = View.GONE
                    // A null body keeps the previously loaded hobbies, and the views are still
                    // rebuilt from them. A step already left has no view, and only keeps the list.
                    response.body()?.let {
                        Hobby.allHobbies = it
                    }
                    if (view != null) setHobbyViews()
                }
            })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Creates a mutable list so taps have something to add to. This does nothing when there is
        // no current user.
        if (User.current?.hobbies == null) {
            User.current?.hobbies = ArrayList()
        }
        loadHobbies()
    }

    override fun getMessage(): String? {
        // With 2 hobbies, 2 < 3 returns the prompt. With no user or no list the size counts as 0.
        // With 3 or more it defers to the base message.
        return if ((User.current?.hobbies?.size ?: 0) < 3) "Vul 3 hobby's/interesses in" else super.getMessage()
    }
}
