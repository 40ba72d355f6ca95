/*
 * Shows one user's profile, either a suggestion fetched from the server or, when isOwnProfile is
 * set, the user held by ProfileDetailActivity, inside a scroll view owned by a separate
 * ScrollHeaderFragment. onViewCreated wires the header's like, dislike and filter controls, then
 * either restores the stored loading or error state or calls loadSuggestion, whose callback stores
 * the result in user and calls loadUserDetails. loadUserDetails fills the header, two horizontal
 * recycler lists, the bio text and the album block, then calls setPage and registers a one-shot
 * layout listener that pads the scroll view. The message, isLoading and showFilterButton fields
 * remember what the header shows, so a recreated view can show it again.
 */
package nl.dalvemex.android.fragments

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RectShape
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import java.util.NoSuchElementException
import nl.dalvemex.android.R
import nl.dalvemex.android.activities.FilterActivity
import nl.dalvemex.android.activities.FullScreenImageActivity
import nl.dalvemex.android.activities.MatchPopupActivity
import nl.dalvemex.android.activities.NoLikesPopupActivity
import nl.dalvemex.android.activities.ProfileDetailActivity
import nl.dalvemex.android.activities.VerifyEmailPopupActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.SuggestionService
import nl.dalvemex.android.data.model.Song
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.data.model.response.MatchEncounterResponse
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import nl.dalvemex.android.toPx
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DiscoverFragment : HomeScreenFragment(), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Last error text shown in the header; null means no error. loadSuggestion clears it before
     * each request, and onViewCreated shows it again when it is set.
     */
    var message: String? = null
    /**
     * Switches every path between showing the user from ProfileDetailActivity and a suggestion; in
     * this mode loading, error and judging calls return early.
     */
    var isOwnProfile = false

    /**
     * Read fresh on every access, so the adapters and loadUserDetails always see whichever user is
     * current after user is replaced.
     */
    val currentUser: User?
        get() {
            return if (isOwnProfile) {
                ProfileDetailActivity.user
            } else {
                user
            }
        }

    /**
     * Kept with showFilterButton so onViewCreated can restore the header state after the view is
     * recreated while a request or error was pending.
     */
    private var isLoading = false
    private var showFilterButton = false
    /**
     * Kept as its own object rather than this, because this removes itself after one layout pass
     * while this listener must stay until onDestroyView removes it.
     */
    private val headerLayoutListener = ViewTreeObserver.OnGlobalLayoutListener { getScrollHeaderFragment()?.didScroll() }

    /**
     * For the own profile the header is the fragment found under profileDetailFragment in
     * fragmentManager; it is null when that fragment is missing or not a ScrollHeaderFragment.
     */
    override fun getScrollHeaderFragment(): ScrollHeaderFragment? {
        if (!isOwnProfile) {
            return super.getScrollHeaderFragment()
        }
        return fragmentManager?.findFragmentById(R.id.profileDetailFragment) as? ScrollHeaderFragment
    }

    /**
     * Reads currentUser's media at bind time, so notifyDataSetChanged in loadUserDetails is enough
     * to show a new user's gallery.
     */
    inner class MediaRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.item_media_discover, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Without a context Glide cannot be started, so the holder is left as it was.
            if (context == null) {
                return
            }
            // The !! relies on getItemCount returning 0 whenever currentUser or its media list is
            // null, so bind is only reached when both exist.
            val mediaItem = currentUser!!.media!![holder.adapterPosition]
            mediaItem.imageUrl?.let {
                // The request carries the Authorization header, built by getHeaders from
                // User.authorizationHeader.
                Glide.with(context!!).load(GlideUrl(it, object : Headers {
                    override fun getHeaders(): HashMap<String, String> {
                        val headers = HashMap<String, String>()
                        headers["Authorization"] = User.authorizationHeader
                        return headers
                    }
                })).into(holder.itemView.findViewById<ImageView>(R.id.mediaImageView))
            } ?: holder.itemView.findViewById<ImageView>(R.id.mediaImageView).setImageDrawable(null)
            // The listener is set even when there is no image; the tap opens the media item full
            // screen with false as the last argument.
            holder.itemView.findViewById<ImageView>(R.id.mediaImageView).setOnClickListener {
                FullScreenImageActivity.open(activity!!, mediaItem, false)
            }
        }

        override fun getItemCount(): Int {
            return currentUser?.media?.size ?: 0
        }

    }

    /**
     * Each hobby is shown with its name, an optional image and a diagonal two-colour gradient
     * background.
     */
    inner class HobbiesRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.view_hobby, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val hobby = currentUser!!.hobbies!![holder.adapterPosition]
            val hobbyTitle = holder.itemView.findViewById<TextView>(R.id.hobbyTextView)
            hobbyTitle.text = hobby.name
            // The gradient runs from (0,0) to (height,height) in pixels from 142 dp; beyond that
            // square the REPEAT mode tiles it.
            val height = 142.toPx().toFloat()
            val shapeDrawable = ShapeDrawable(RectShape())
            // The background is only replaced when both colours are present; otherwise
            // gradientLayout keeps whatever background it had.
            if (hobby.color1 != null && hobby.color2 != null) {
                // Color.parseColor needs a leading '#' for hex values and throws
                // IllegalArgumentException for text it cannot parse; "FF8800" becomes "#FF8800".
                // The prefixed value is written back into the hobby, so later binds find the '#'
                // and leave it.
                if (hobby.color1 != null && !hobby.color1!!.contains("#")) {
                    hobby.color1 = "#" + hobby.color1
                }
                if (hobby.color2 != null && !hobby.color2!!.contains("#")) {
                    hobby.color2 = "#" + hobby.color2
                }
                shapeDrawable.paint.shader = LinearGradient(0f, 0f, height, height, Color.parseColor(hobby.color1), Color.parseColor(hobby.color2), Shader.TileMode.REPEAT)
                val gradientLayout = holder.itemView.findViewById<LinearLayout>(R.id.gradientLayout)
                gradientLayout.background = shapeDrawable
            }

            // hobbyImageView may be absent from the inflated layout, so the lookup is null-checked
            // before loading.
            if (hobby.imageUrl != null && holder.itemView.findViewById<ImageView>(R.id.hobbyImageView) != null) {
                Glide.with(context!!).load(hobby.imageUrl).into(holder.itemView.findViewById<ImageView>(R.id.hobbyImageView))
            } else {
                holder.itemView.findViewById<ImageView>(R.id.hobbyImageView)?.setImageDrawable(null)
            }
        }

        override fun getItemCount(): Int {
            return currentUser?.hobbies?.size ?: 0
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_discover, container, false)
    }

    /**
     * setPage runs first so the header is configured before the lists and listeners are wired, and
     * before any loading or error state is restored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPage()
        requireView().findViewById<RecyclerView>(R.id.hobbiesRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.hobbiesRecyclerView).adapter = HobbiesRecyclerAdapter()
        // media images / gallery
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter = MediaRecyclerAdapter()

        // Both buttons sit inside the included likeButtonsIncludeView, so they are looked up
        // through it.
        getScrollHeaderFragment()?.requireView()?.findViewById<View>(R.id.likeButtonsIncludeView)
                ?.findViewById<Button>(R.id.likeButton)?.setOnClickListener { judgeSuggestion(true) }

        getScrollHeaderFragment()?.requireView()?.findViewById<View>(R.id.likeButtonsIncludeView)
                ?.findViewById<Button>(R.id.disLikeButton)?.setOnClickListener { judgeSuggestion(false) }

        getScrollHeaderFragment()?.requireView()?.findViewById<ImageView>(R.id.headerFilterIcon)?.setOnClickListener { openFilters() }

        getScrollHeaderFragment()?.requireView()?.findViewById<Button>(R.id.changeFilterButton)?.setOnClickListener { openFilters() }

        // didScroll runs on every layout pass of the scroll view until this view is destroyed.
        getScrollHeaderFragment()?.requireView()?.findViewById<NestedScrollView>(R.id.mainScrollView)?.viewTreeObserver?.addOnGlobalLayoutListener(headerLayoutListener)

        // Order of the branches matters: the own profile always renders; a pending request only
        // restores the spinner; a stored message restores the error; with no user a new suggestion
        // is fetched; otherwise the stored user is shown without a new request.
        if (isOwnProfile) {
            loadUserDetails()
            setIsLoading(false)
            setError()
        } else if (isLoading) {
            setIsLoading(isLoading)
        } else if (message != null) {
            setError(message, showFilterButton)
        } else if (currentUser == null) {
            loadSuggestion()
        } else {
            loadUserDetails()
        }
    }

    override fun onDestroyView() {
        // The header's scroll view outlives this view, so its listener is removed here.
        getScrollHeaderFragment()?.view?.findViewById<NestedScrollView>(R.id.mainScrollView)?.viewTreeObserver?.removeOnGlobalLayoutListener(headerLayoutListener)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an accepted filter change starts a new fetch; every other result goes to the
        // superclass.
        if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) {
            setIsLoading(true)
            loadSuggestion()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The result comes back in onActivityResult under FILTER_REQUEST.
     */
    fun openFilters() {
        startActivityForResult(Intent(context, FilterActivity::class.java), FILTER_REQUEST)
        activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Shows or hides the album title and block together, then fills them from currentUser.album.
     */
    private fun setSpotifyAlbum() {
        val visibility = if (currentUser?.album != null) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.albumTitle)?.visibility = visibility
        requireView().findViewById<LinearLayout>(R.id.spotifyAlbumLayout)?.visibility = visibility
        if (currentUser?.album != null) {
            val album = currentUser?.album!!
            requireView().findViewById<TextView>(R.id.spotifyAlbumTitle)?.text = album.name
            requireView().findViewById<TextView>(R.id.spotifyAlbumArtist)?.text = album.artist
            requireView().findViewById<LinearLayout>(R.id.spotifyAlbumLayout)?.setOnClickListener { album.openLink(activity) }
            // first() throws NoSuchElementException on an empty image list; that case is caught
            // and no cover is loaded, while a null list skips first() through the safe call.
            try {
                val url = album.album?.images?.first()?.url
                if (url != null) {
                    Glide.with(this).load(url).into(requireView().findViewById<ImageView>(R.id.albumImageView))
                }
            } catch (ignored: NoSuchElementException) {}
        }
    }

    /**
     * Configures the shared header for the two modes: filter icon, like buttons and message for
     * suggestions, the back button for the own profile.
     */
    private fun setPage() {
        getScrollHeaderFragment()?.setPage(0)
        getScrollHeaderFragment()?.requireView()?.findViewById<ImageView>(R.id.headerFilterIcon)?.visibility = if (isOwnProfile) View.GONE else View.VISIBLE
        getScrollHeaderFragment()?.requireView()?.findViewById<View>(R.id.likeButtonsIncludeView)?.visibility = if (isOwnProfile) View.GONE else View.VISIBLE
        getScrollHeaderFragment()?.requireView()?.findViewById<TextView>(R.id.headerMessage)?.visibility = if (isOwnProfile) View.GONE else View.VISIBLE
        getScrollHeaderFragment()?.requireView()?.findViewById<TextView>(R.id.headerButton)?.visibility = if (isOwnProfile) View.VISIBLE else View.GONE
        getScrollHeaderFragment()?.requireView()?.findViewById<AppCompatTextView>(R.id.headerTitle)?.text = currentUser?.name
        getScrollHeaderFragment()?.isOwnProfile = isOwnProfile

        if (isOwnProfile) {
            // In own-profile mode the header button closes the hosting activity and the avatar
            // goes into headerImageView.
            getScrollHeaderFragment()?.requireView()?.findViewById<TextView>(R.id.headerButton)?.text = "Terug"
            getScrollHeaderFragment()?.requireView()?.findViewById<TextView>(R.id.headerButton)?.setOnClickListener { activity?.finish() }
            currentUser?.loadAvatar(context, getScrollHeaderFragment()?.requireView()?.findViewById(R.id.headerImageView))
            getScrollHeaderFragment()?.requireView()?.findViewById<TextView>(R.id.headerButton)?.setTextColor(Color.GRAY)
        }

        // Padding is recalculated before didScroll so the header position is worked out from the
        // new layout.
        updateScrollViewHeight()

        getScrollHeaderFragment()?.didScroll()
    }

    /**
     * Does nothing for the own profile. The result arrives asynchronously on the Retrofit
     * callback, which can run after the view is gone.
     */
    fun loadSuggestion() {
        if (isOwnProfile) {
            return
        }
        message = null
        DalvemexApi.service.create(SuggestionService::class.java).findSuggestion().enqueue(object : Callback<MatchEncounterResponse> {
            override fun onResponse(call: Call<MatchEncounterResponse>, response: Response<MatchEncounterResponse>) {
                var changedSuggestion = false
                if (response.isSuccessful) {
                    val body = response.body()
                    // Only a body of type "profile" carries a user; any other body becomes an
                    // error, with the filter button shown only when the server sent a message.
                    if (body?.type == "profile") {
                        setIsLoading(false)
                        // Compared before user is replaced: if the stored id is 7 and the answer's
                        // id is 7, changedSuggestion is false and the details are not rebuilt.
                        changedSuggestion = user?.id != body.data?.id
                        user = body.data
                        // loadUserDetails calls requireView, so it is skipped when the fragment is
                        // no longer attached; user is still updated for the next view.
                        if (isAdded && changedSuggestion) {
                            loadUserDetails()
                        }

                    } else {
                        setError(body?.message, body?.message != null)
                    }
                } else {
                    // A failed HTTP status and a network failure both show the default error text.
                    setError()
                }
            }

            override fun onFailure(call: Call<MatchEncounterResponse>, t: Throwable) {
                setError()
            }
        })
    }

    /**
     * Stored as well as passed on, so onViewCreated can restore the spinner.
     */
    fun setIsLoading(loading: Boolean = false) {
        isLoading = loading
        getScrollHeaderFragment()?.setLoading(loading)
    }

    // Like/dislike suggestion
    private fun judgeSuggestion(like: Boolean) {
        // The own profile cannot be judged, and the like buttons are hidden in that mode by
        // setPage.
        if (isOwnProfile) {
            return
        }
        // The dialog is dismissed first thing in the callback, whatever the answer.
        val dialog = context?.showLoadingDialog()
        user?.likeUser(like) { error, data, conversationId, likesLimitTime, canSendMessage, errorMessage ->
            dialog?.dismiss()
            // The answer can arrive after the fragment is detached, when startActivity and
            // requireView throw. As in loadSuggestion, the next suggestion is still kept.
            if (!isAdded) {
                if (error.isNullOrEmpty() && data != null) user = data.data
                return@likeUser
            }
            // An empty error string counts as success, like null.
            if (error.isNullOrEmpty()) {
                if (canSendMessage) {
                    MatchPopupActivity.user = user
                    MatchPopupActivity.conversationId = conversationId
                    val intent = Intent(context, MatchPopupActivity::class.java)
                    startActivity(intent)
                    activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
                // The answer carries the next suggestion in data; without it the default error is
                // shown.
                if (data != null) {
                    user = data.data
                    loadUserDetails()
                } else {
                    setError()
                }
            } else if (error == "email_verification") {
                val intent = Intent(context, VerifyEmailPopupActivity::class.java)
                startActivity(intent)
                activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else if (error == "limit_reached") {
                val intent = Intent(context, NoLikesPopupActivity::class.java)
                // limit_ends is only added when a limit time came back; action_like always tells
                // the popup which judgement was refused.
                if (likesLimitTime != null) {
                    intent.putExtra("limit_ends", likesLimitTime.time)
                }
                intent.putExtra("action_like", like)
                startActivity(intent)
                activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else {
                // Any other error shows the server's text or a default; loadSuggestion is passed
                // as the dialog's callback.
                context?.showErrorDialog(message = errorMessage
                        ?: "Deze gebruiker kan niet worden beoordeeld, probeer het later opnieuw!") { loadSuggestion() }
            }
        }
    }

    /**
     * Without a user or a name a suggestion cannot be shown, so the error state is set instead;
     * the own profile skips these checks.
     */
    fun loadUserDetails() {
        if (!isOwnProfile) {
            if (currentUser == null) {
                setError()
                return
            }
            if (currentUser?.name == null) {
                setError()
                return
            }
        }
        if (currentUser?.albumId != null) {
            // The album arrives asynchronously; setSpotifyAlbum runs once below with the current
            // album and again when the song is found.
            Song.fromId(currentUser?.albumId!!) { song: Song? ->
                currentUser?.album = song
                // The album can arrive after the fragment is detached, when requireView throws.
                if (isAdded) setSpotifyAlbum()
            }
        }
        getScrollHeaderFragment()?.setTitle(currentUser?.name)
        // With genderTitle "Hij" and distance 5.0 the text is "Hij is op minder dan 5 km van
        // jou!"; with 12.7, toInt truncates and gives "Hij is op 12 km van jou!".
        var subTitle = currentUser?.genderTitle + " is op "
        if (currentUser?.distance == 5.0) {
            subTitle += "minder dan "
        }
        subTitle += currentUser?.distance?.toInt().toString() + " km van jou!"
        getScrollHeaderFragment()?.setSubTitle(subTitle)
        // Each section title copies its list's visibility, so a user without media or hobbies
        // shows neither list nor title.
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView)?.visibility = if ((currentUser?.media?.size ?: 0) > 0) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.mediaTitle)?.visibility = requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView).visibility
        requireView().findViewById<RecyclerView>(R.id.hobbiesRecyclerView)?.visibility = if ((currentUser?.hobbies?.size ?: 0) > 0) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.hobbyTitle)?.visibility = requireView().findViewById<RecyclerView>(R.id.hobbiesRecyclerView).visibility
        // The adapters read currentUser when binding, so this refresh shows the new user's items.
        requireView().findViewById<RecyclerView>(R.id.mediaRecyclerView)?.adapter?.notifyDataSetChanged()
        requireView().findViewById<RecyclerView>(R.id.hobbiesRecyclerView)?.adapter?.notifyDataSetChanged()
        currentUser?.loadAvatar(context, getScrollHeaderFragment()?.getImageView())

        // The bio, when present, is followed by a blank line, then one sentence per filled field;
        // only the first hobby is named.
        var bioText = ""
        if ((currentUser?.bio?.length ?: 0) > 0) {
            bioText += currentUser?.bio + "\n\n"
        }
        if (currentUser?.age != null) {
            bioText += "Ik ben " + currentUser?.age + " jaar jong. "
        }
        if ((currentUser?.hobbies?.size ?: 0) > 0) {
            bioText += "Ik ga in mijn vrije tijd graag " + currentUser?.hobbies?.first()?.name + ". "
        }
        if (currentUser?.studyLevel != null) {
            bioText += "Mijn opleidinigsniveau is " + currentUser?.studyLevel?.name + ". "
        }
        if (currentUser?.livingSituation != null) {
            bioText += "Mijn woonsituatie is " + currentUser?.livingSituation + ". "
        }
        if ((currentUser?.languages?.length ?: 0) > 0) {
            bioText += "Ik spreek " + currentUser?.languages + ". "
        }
        if ((currentUser?.children?.length ?: 0) > 0) {
            bioText += currentUser?.children + ". "
        }
        if ((currentUser?.religionMeaning?.length ?: 0) > 0) {
            bioText += "Geloven betekent voor mij: " + currentUser?.religionMeaning + ". "
        }

        // Each title and its text share one visibility; the texts are still set when hidden.
        requireView().findViewById<TextView>(R.id.studyTitle).visibility = if (!currentUser?.study.isNullOrEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.studyText).visibility = requireView().findViewById<TextView>(R.id.studyTitle).visibility
        requireView().findViewById<TextView>(R.id.jobTitle).visibility = if (!currentUser?.job.isNullOrEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.jobText).visibility = requireView().findViewById<TextView>(R.id.jobTitle).visibility

        requireView().findViewById<TextView>(R.id.studyText).text = currentUser?.study
        requireView().findViewById<TextView>(R.id.jobText).text = currentUser?.job
        requireView().findViewById<TextView>(R.id.churchText).text = currentUser?.church?.name
        requireView().findViewById<TextView>(R.id.bioText).text = bioText

        setSpotifyAlbum()
        setPage()

        // Observe layout changes so the scrollview can be resized
        getScrollHeaderFragment()?.requireView()?.findViewById<NestedScrollView>(R.id.mainScrollView)?.viewTreeObserver?.addOnGlobalLayoutListener(this)
    }

    /**
     * Does nothing for the own profile. A null message falls back to the default text, which is
     * stored so onViewCreated can show it again.
     */
    fun setError(message: String? = null, showFilterButton: Boolean = false) {
        if (isOwnProfile) {
            return
        }
        this.message = message ?: "Er kan geen suggestie worden geladen."
        this.showFilterButton = showFilterButton
        setIsLoading(false)
        getScrollHeaderFragment()?.setMessage(this.message)
        getScrollHeaderFragment()?.requireView()?.findViewById<Button>(R.id.changeFilterButton)?.visibility = if (showFilterButton) View.VISIBLE else View.GONE
    }

    /**
     * Pads the scroll view so the suggestion header can always be scrolled open, even when the
     * content is shorter than the view.
     */
    private fun updateScrollViewHeight() {
        val scrollView = getScrollHeaderFragment()?.requireView()?.findViewById<NestedScrollView>(R.id.mainScrollView)
        if (scrollView != null) {
            // Based on the scroll view size, set an extra padding at the bottom to always be able to open the header (with like buttons) of the suggestion
            val scrollViewSpace = scrollView.height - scrollView.getChildAt(0).bottom
            // Content taller than the visible part, or the own profile, gets 20 dp at the bottom
            // and 320 dp at the top of the scroll view, keeping the header space free.
            if (scrollView.getChildAt(0).bottom > scrollView.height + scrollView.scrollY || isOwnProfile) {
                scrollView.getChildAt(0)?.setPadding(0, 0,
                        0, 20.toPx().toInt())
                // Empty header space so user cant scroll before header
                scrollView.setPadding(0, 320.toPx().toInt(), 0,
                        0)
            } else {
                // Short content is stretched: with height 1000 px, child bottom 600 px and scrollY
                // 0, 600 > 1000 fails, so the bottom padding becomes 400 px plus 80 dp. This
                // branch leaves the scroll view's top padding as it was.
                scrollView.getChildAt(0)?.setPadding(0, 0, 0,
                        scrollViewSpace + 80.toPx().toInt())
            }
        }
    }

    // Gets called when content inside scrollview has been loaded or changed, so scrollview can be resized to fit suggestion header
    override fun onGlobalLayout() {
        // Runs once after loadUserDetails has filled the views, so the padding is worked out from
        // the real content height.
        updateScrollViewHeight()
        getScrollHeaderFragment()?.didScroll()
        // Removed after one pass because the padding change itself causes another layout, which
        // would call this again.
        getScrollHeaderFragment()?.requireView()?.findViewById<NestedScrollView>(R.id.mainScrollView)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
    }

    companion object {
        /**
         * Matches the filter activity's result in onActivityResult.
         */
        private const val FILTER_REQUEST = 191

        /**
         * Held in the companion, so one value is shared by every instance of this fragment and
         * survives the view and the fragment being recreated.
         */
        var user: User? = null
    }
}
