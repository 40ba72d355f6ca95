/*
 * Shows a form for editing the current user's profile, reading from and writing to the shared
 * `User.current` object. `setUserDetails` fills every field from that object. Church and study
 * level pickers, plus the popups for children, living situation, languages and hobbies, write
 * their choice straight back and refresh the field. The album is picked in `SpotifySearchActivity`
 * and read back through its static `selectedSong` in `onActivityResult`. `updateUser` copies the
 * typed text into the user, sends it with `update` and closes the activity on success; the church
 * and hobby lists are fetched once into shared caches on first use.
 */
package nl.dalvemex.android.fragments.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import java.util.ArrayList

import nl.dalvemex.android.R
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.activities.SpotifySearchActivity
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.HobbyService
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.Hobby
import nl.dalvemex.android.data.model.Song
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.extensions.showChurchPicker
import nl.dalvemex.android.extensions.showErrorDialog
import nl.dalvemex.android.extensions.showLoadingDialog
import nl.dalvemex.android.extensions.showStudyLevelPicker

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileFragment : Fragment() {
    /**
     * Pending hobby choice, kept apart from `User.current` until `updateUser` writes it back;
     * `setUserDetails` shows hobbies from here, not from the user.
     */
    var selectedHobbies: MutableList<Hobby> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Seeded before `setUserDetails` so the hobby field shows the saved hobbies; the
        // assignment shares the user's list reference until `editHobbies` replaces it with a new
        // list.
        if (User.current?.hobbies != null) {
            selectedHobbies = User.current?.hobbies!!
        }

        setUserDetails()

        view.findViewById<Button>(R.id.saveButton).setOnClickListener {
            updateUser()
        }

        // The header's save and back buttons are wired only when the host is a `HeaderActivity`;
        // both save buttons run the same `updateUser`.
        if (activity is HeaderActivity) {
            activity?.findViewById<TextView>(R.id.headerSaveButton)?.setOnClickListener {
                updateUser()
            }

            activity?.findViewById<TextView>(R.id.headerBackButton)?.setOnClickListener {
                activity?.finish()
            }
        }

        view.findViewById<LinearLayout>(R.id.spotifyAlbumLayout).setOnClickListener {
            editAlbum()
        }

        view.findViewById<TextView>(R.id.editAlbumButton).setOnClickListener {
            editAlbum()
        }

        // Each picker field opens on `ACTION_UP` only, so one tap opens one picker, and the
        // listener returns true so the field's own touch handling does not run.
        view.findViewById<EditText>(R.id.editChurch).setOnTouchListener { _, event ->
            val openChurchPicker = {
                context?.showChurchPicker(
                    {
                        // Both the pick and the cancel callback call `setUserDetails`, so the
                        // field shows the user's church either way.
                        User.current?.church = it
                        setUserDetails()
                    },
                    {
                        setUserDetails()
                    }
                )
                Unit
            }

            if (event.action == MotionEvent.ACTION_UP) {
                // Churches are loaded once before the picker can be shown
                if (Church.churches.size == 0) {
                    // The first successful fetch fills `Church.churches`, so later taps open the
                    // picker without a request.
                    DalvemexApi.getAllChurches { churches, error ->
                        if (churches != null) {
                            Church.churches = churches.toMutableList()
                            openChurchPicker()
                        } else {
                            context?.showErrorDialog(
                                message = error ?: "De kerken kunnen niet worden ingeladen",
                                onRetry = {
                                    openChurchPicker()
                                }
                            )
                        }
                    }
                } else {
                    openChurchPicker()
                }
            }
            true
        }

        view.findViewById<EditText>(R.id.editStudyLevel).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                context?.showStudyLevelPicker(
                    {
                        User.current?.studyLevel = it
                        setUserDetails()
                    },
                    {
                        setUserDetails()
                    }
                )
            }
            true
        }

        view.findViewById<EditText>(R.id.editChildren).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // `context!!` throws if the fragment is no longer attached; the chosen value is
                // written to the user and set into the field directly, without a full refresh.
                User.current?.showChildrenPopup(context!!) {
                    User.current?.children = it
                    view.findViewById<EditText>(R.id.editChildren).setText(it)
                }
            }
            true
        }

        view.findViewById<EditText>(R.id.editLivingSituation).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                User.current?.showLivingSituationPopup(context!!) {
                    User.current?.livingSituation = it
                    view.findViewById<EditText>(R.id.editLivingSituation).setText(it)
                }
            }
            true
        }

        view.findViewById<EditText>(R.id.editHobbiesInterests).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // An empty hobby cache means a fetch first; `prepareEditHobbies` opens the popup
                // itself once the list arrives.
                if (Hobby.allHobbies.size == 0) {
                    prepareEditHobbies()
                } else {
                    editHobbies()
                }
            }
            true
        }

        view.findViewById<EditText>(R.id.editLanguages).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                User.current?.showLanguagesPopup(context!!) {
                    // A null result leaves languages unchanged; a list such as ["Nederlands",
                    // "Engels"] is stored as "Nederlands, Engels", and `updateUser` later reads
                    // that text back from the field.
                    if (it != null) {
                        User.current?.languages = it.joinToString(", ")
                        view.findViewById<EditText>(R.id.editLanguages).setText(User.current?.languages)
                    }
                }
            }
            true
        }
    }

    private fun editAlbum() {
        val intent = Intent(activity as Context, SpotifySearchActivity::class.java)
        // Request code 124 must match the check in `onActivityResult`, or the picked album is not
        // applied.
        activity?.startActivityForResult(intent, 124)
    }

    private fun loadAlbum() {
        // With no `albumId` nothing is fetched and `setAlbum` is not called, so the album views
        // keep what they already showed.
        if (User.current?.albumId != null) {
            Song.fromId(User.current?.albumId!!) {
                User.current?.album = it
                setAlbum()
            }
        }
    }

    /**
     * Runs from the async `Song.fromId` callback as well, so it relies on the view still existing
     * because of `view!!`; only the first image of the album is loaded.
     */
    private fun setAlbum() {
        if (User.current?.album != null) {
            if ((User.current?.album?.album?.images?.size ?: 0) > 0) {
                val albumImageUrl = User.current?.album?.album?.images?.first()?.url
                if (albumImageUrl != null) {
                    Glide.with(activity!!).load(albumImageUrl).into(view!!.findViewById<ImageView>(R.id.albumImageView))
                }
            }

            view!!.findViewById<TextView>(R.id.spotifyAlbumTitle).text = User.current?.album?.name
            view!!.findViewById<TextView>(R.id.spotifyAlbumArtist).text = User.current?.album?.artist
        } else {
            view!!.findViewById<ImageView>(R.id.albumImageView).setImageDrawable(null)

            view!!.findViewById<TextView>(R.id.spotifyAlbumTitle).text = "Geen album gekozen"
            view!!.findViewById<TextView>(R.id.spotifyAlbumArtist).text = "Klik om te kiezen"
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 124) {
            // Only a pick (RESULT_OK) replaces the album; backing out keeps the current one.
            if (resultCode == Activity.RESULT_OK) {
                // With `RESULT_OK` but a null `selectedSong`, both the album and `albumId` become
                // null and the placeholder is shown.
                User.current?.album = SpotifySearchActivity.selectedSong
                User.current?.albumId = SpotifySearchActivity.selectedSong?.id
            }

            // Cleared after every result for 124, so a later result cannot reuse an earlier pick.
            SpotifySearchActivity.selectedSong = null

            setAlbum()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun prepareEditHobbies() {
        // The loading dialog is dismissed first in both callbacks, before any error dialog or
        // popup opens.
        val dialog = context?.showLoadingDialog("Hobby's laden...")

        DalvemexApi.service.create(HobbyService::class.java).getHobbies().enqueue(
            object : Callback<List<Hobby>> {
                override fun onFailure(call: Call<List<Hobby>>, t: Throwable) {
                    dialog?.dismiss()
                    showHobbiesError()
                }

                override fun onResponse(
                    call: Call<List<Hobby>>,
                    response: Response<List<Hobby>>
                ) {
                    dialog?.dismiss()

                    val hobbies = response.body()
                    // A non-2xx status, a null body and `onFailure` all lead to the same error
                    // dialog, whose retry runs this whole fetch again.
                    if (response.isSuccessful && hobbies != null) {
                        Hobby.allHobbies = hobbies
                        editHobbies()
                    } else {
                        showHobbiesError()
                    }
                }
            }
        )
    }

    private fun showHobbiesError() {
        context?.showErrorDialog(
            "De hobby's kunnen niet worden geladen",
            "Check je internetverbinding en probeer het later opnieuw"
        ) { prepareEditHobbies() }
    }

    private fun editHobbies() {
        User.current?.showHobbiesPopup(context!!) {
            if (it != null) {
                // Copied into a new list, so the user's saved hobbies stay untouched until
                // `updateUser`; the field shows names joined by ", ", e.g. "Voetbal, Lezen".
                selectedHobbies = it.toMutableList()
                view!!.findViewById<EditText>(R.id.editHobbiesInterests).setText(selectedHobbies.map { it.name }.joinToString(", "))
            }
        }
    }

    /**
     * Overwrites every field from `User.current`. After a church or study level pick, any text
     * typed since the last save in the free-text fields is replaced by the stored values. It also
     * calls `loadAlbum`, so each refresh fetches the album again when `albumId` is set.
     */
    fun setUserDetails() {
        view!!.findViewById<EditText>(R.id.editFirstName).setText(User.current?.name)
        view!!.findViewById<EditText>(R.id.editBio).setText(User.current?.bio)
        view!!.findViewById<EditText>(R.id.editChurch).setText(User.current?.church?.name)
        view!!.findViewById<EditText>(R.id.editJob).setText(User.current?.job)
        view!!.findViewById<EditText>(R.id.editStudy).setText(User.current?.study)
        view!!.findViewById<EditText>(R.id.editChildren).setText(User.current?.children)
        view!!.findViewById<EditText>(R.id.editStudyLevel).setText(User.current?.studyLevel?.name)
        view!!.findViewById<EditText>(R.id.editLivingSituation).setText(User.current?.livingSituation)
        view!!.findViewById<EditText>(R.id.editLanguages).setText(User.current?.languages)
        view!!.findViewById<EditText>(R.id.editHobbiesInterests).setText(selectedHobbies.map { it.name }.joinToString(", "))
        view!!.findViewById<EditText>(R.id.editReligionMeaning).setText(User.current?.religionMeaning)

        loadAlbum()
    }

    fun updateUser() {
        // Saving needs a job or a study. Job "" with study "Rechten" passes, but both empty shows
        // an error and returns before any field is copied.
        if (view!!.findViewById<EditText>(R.id.editStudy).text.length == 0 && view!!.findViewById<EditText>(R.id.editJob).text.length == 0) {
            context?.showErrorDialog(message = "Er moet minimaal een baan of studie zijn geselecteerd")
            return
        }

        val dialog = context?.showLoadingDialog()

        // Only the free-text fields are copied here; church, study level and children were already
        // written into the user by their pickers.
        User.current?.name = view!!.findViewById<EditText>(R.id.editFirstName).text.toString()
        User.current?.bio = view!!.findViewById<EditText>(R.id.editBio).text.toString()
        User.current?.job = view!!.findViewById<EditText>(R.id.editJob).text.toString()
        User.current?.study = view!!.findViewById<EditText>(R.id.editStudy).text.toString()
        User.current?.livingSituation = view!!.findViewById<EditText>(R.id.editLivingSituation).text.toString()
        User.current?.languages = view!!.findViewById<EditText>(R.id.editLanguages).text.toString()
        User.current?.religionMeaning = view!!.findViewById<EditText>(R.id.editReligionMeaning).text.toString()
        User.current?.hobbies = selectedHobbies
        // On success the host activity closes. On error the retry runs `updateUser` from the
        // start, so validation and copying happen again with the current field text.
        User.current?.update { error ->
            dialog?.dismiss()

            if (error == null) {
                activity?.finish()
            } else {
                context?.showErrorDialog(
                    message = error,
                    onRetry = {
                        updateUser()
                    }
                )
            }
        }
    }
}
