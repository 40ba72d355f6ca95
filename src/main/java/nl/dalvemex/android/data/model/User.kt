/*
 * A user's account and profile data, read from and sent to the server through Gson, with a
 * companion object that keeps the access token, its expiry time and a push-registration flag in
 * the app's default shared preferences. Instance methods send requests through Retrofit `enqueue`
 * and report back through callbacks rather than return values. `update` uploads the whole object
 * and turns server errors into one message, while `likeUser` sends a like or dislike judgement.
 * The popup helpers show Material dialogs that preselect from the current fields and return the
 * user's choice, or null when cancelled. The bearer header built from the stored token is sent
 * with avatar loads and push-token registration.
 */
package nl.dalvemex.android.data.model

import android.content.Context
import android.location.Location
import android.widget.ImageView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItems
import com.afollestad.materialdialogs.list.listItemsMultiChoice
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.Headers
import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import nl.dalvemex.android.DalvemexApp
import nl.dalvemex.android.data.http.ChurchListAdapter
import nl.dalvemex.android.data.http.HobbyListAdapter
import nl.dalvemex.android.data.http.DalvemexApi
import nl.dalvemex.android.data.http.service.JudgeResponse
import nl.dalvemex.android.data.http.service.SuggestionService
import nl.dalvemex.android.data.http.service.UserService
import nl.dalvemex.android.data.model.response.MatchEncounterResponse
import nl.dalvemex.android.data.model.response.SuccessResponse
import nl.dalvemex.android.data.model.response.UpdateResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class User : UpdateResponse() {

    companion object {
        /**
         * Shared instance that starts as a blank User rather than null, so code that reads it
         * before login gets empty fields.
         */
        var current: User? = User()

        /**
         * Reads and writes shared preferences on every access instead of caching. `apply()` writes
         * in the background, and the getter gives null when no token has been stored.
         */
        var accessToken: String?
            get() = androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).getString("access_token", null)
            set(value) {
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).edit().putString("access_token", value).apply()
            }

        /**
         * Declared nullable but backed by a plain boolean: the getter gives false when nothing is
         * stored, and setting null stores false.
         */
        var didSetNotificationToken: Boolean?
            get() = androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).getBoolean("did_set_notification_token", false)
            set(value) {
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).edit().putBoolean("did_set_notification_token", value ?: false).apply()
            }

        /**
         * Stored as epoch milliseconds, with 0 read as "no expiry known" and returned as null.
         * Setting null hits `?: return`, which skips the write and leaves the old value stored.
         */
        var accessTokenExpireDate: Date?
            get() {
                val dateValue = androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).getLong("access_token_expire_date", 0)

                if (dateValue != 0L) {
                    return Date(dateValue)
                } else return null
            }
            set(value) {
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(DalvemexApp.appContext).edit().putLong("access_token_expire_date", (value ?: return).time).apply()
            }

        /**
         * `expiresIn` is in seconds. For example, 3600 gives now + 3,600,000 ms. A null
         * `expiresIn` changes only the token and keeps the earlier expiry date.
         */
        fun setToken(token: String?, expiresIn: Long?) {
            accessToken = token
            if (expiresIn != null) {
                val expireTime = Date().time + expiresIn * 1000
                accessTokenExpireDate = Date(expireTime)
            }
        }

		/**
		 * True when no expiry is stored or the current time has reached it. A missing date
		 * therefore always counts as expired.
		 */
		val shouldRefreshToken: Boolean
			get() {
				val currentDate = Date()
				return accessTokenExpireDate?.let{
					currentDate.time >= it.time
				} ?: true
			}

        /**
         * Built again on each access from the token currently in preferences, so it reflects a
         * token changed by `setToken`.
         */
        val authorizationHeader: String
            get() {
                return "Bearer $accessToken"
            }
    }

    // User information
    @SerializedName("favorite_album")
    var albumId: String? = null
    var album: Song? = null
    var id: Int? = null
    var gender: Int? = null
    /**
     * Gender 1 maps to "hij". Every other value, null included, maps to "ze".
     */
    val genderTitle: String
        get() {
            return when (gender) {
                1 -> "hij"
                else -> "ze"
            }
        }
    var name: String? = null
    @SerializedName("fb_access_token")
    var facebookAccessToken: String? = null
    @SerializedName("notifications_email")
    var emailNotifications: Int = 1
    @SerializedName("has_plus")
    var hasPlus: Boolean? = false
    @SerializedName("notifications_push")
    var pushNotifications: Int = 1

    // Profile information
    var dateOfBirth: Date?
        get() {
            val date = dateOfBirthString ?: return null
            val format = SimpleDateFormat("yyyy-MM-dd")

            // Return the Date object from the date string
            return format.parse(date)
        }
        set(value) {
            // Setting null clears the string, so the getter then returns null.
            val format = SimpleDateFormat("yyyy-MM-dd")
            this.dateOfBirthString = value?.let { format.format(it) }
        }
    @SerializedName("date_of_birth")
    var dateOfBirthString: String? = null
    /**
     * The setter keeps `churchId` in step with the object, which is the id sent to the server.
     * Assigning null clears the id too.
     */
    var church: Church? = null
        set(value) {
            field = value
            churchId = value?.id
        }
    @SerializedName("church_id")
    var churchId: Int? = null
    var job: String? = null
    var study: String? = null
    @SerializedName("study_level")
    var studyLevel: StudyLevel? = null
        set(value) {
            field = value
            studyLevelId = value?.id
        }
    @SerializedName("study_level_id")
    var studyLevelId: Int? = null
    var bio: String? = null
    var email: String? = null
    /**
     * Read and written through `HobbyListAdapter` instead of Gson's default list handling.
     */
    @JsonAdapter(HobbyListAdapter::class)
    var hobbies: MutableList<Hobby> = mutableListOf()
    var age: Int? = null

    @Transient
    var tempAvatarFile: File? = null // A temporary avatar file

    // Location / distance
    @SerializedName("latitude")
    var lat: Double? = null
    @SerializedName("longitude")
    var lng: Double? = null
    var distance: Double? = null

    // Registration properties
    var password: String? = null
    @SerializedName("terms_accepted")
    var termsAccepted: Boolean = false
    @SerializedName("minimum_age")
    var minimumAge: Int? = null
    @SerializedName("maximum_age")
    var maximumAge: Int? = null
    @SerializedName("maximum_distance")
    var maximumDistance: Int? = null
    @SerializedName("preferred_churches")
    @JsonAdapter(ChurchListAdapter::class)
    var preferredChurches: List<Church>? = null
    @SerializedName("religion_meaning")
    var religionMeaning: String? = null
    @SerializedName("living_situation")
    var livingSituation: String? = null
    var avatar: MediaItem? = null
    var languages: String? = null
    var children: String? = null
	var media: ArrayList<MediaItem>? = null

    /**
     * Sends this whole object as the update body and calls `callback` once for each response or
     * failure: with null only when the HTTP status is successful and the body code is "success",
     * and otherwise with one error message.
     */
    fun update(callback: (error: String?) -> Unit) {
        val userService: UserService = DalvemexApi.service.create(UserService::class.java)
        val response = userService.updateUser(this)

        // The ids are copied from the church and study-level objects again so fields set without
        // their setters still line up.
        this.churchId = this.church?.id
        this.studyLevelId = this.studyLevel?.id

        response.enqueue(object : Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
                if (response.isSuccessful && response.body()?.code == "success") {
                    callback(null)
                    return
                }

                var hasError = false

                try {
                    // The error body is parsed into the `errors` map of `UpdateResponse`. Any
                    // parse or read exception is caught below, and the generic message is used
                    // instead.
                    val errorData = Gson().fromJson(response.errorBody()?.string(), UpdateResponse::class.java)
                    errorData?.errors?.let {
                        // Every list is walked, but `hasError` lets only the first message
                        // through. For example, {"email":["taken"],"name":["required"]} reports
                        // just one message, the first in map order.
                        for (item in it.values) {
                            for (errorItem in item) {
                                if (!hasError) {
                                    callback(errorItem)
                                    hasError = true
                                }
                            }
                        }
                    }
                } catch (_: Exception) {

                }

                // Reached when the body had no usable error list, which gives the fixed Dutch
                // message.
                if (!hasError) {
                    callback("Je account kan niet worden opgeslagen")
                }
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                callback("Je account kan niet worden opgeslagen")
            }

        })
    }

    /**
     * Loads the avatar with Glide and sends the bearer token as an Authorization header through
     * `GlideUrl`. With no avatar it clears the view. With an avatar but no context, nothing is
     * changed.
     */
    fun loadAvatar(context: Context?, view: ImageView?) {
        if (this.avatar != null && context != null && view != null) {
            val headers = object: Headers {
                override fun getHeaders(): HashMap<String, String> {
                    val headers = HashMap<String, String>()
                    // Read when Glide asks for the headers, so it carries whichever token is
                    // stored at that moment.
                    headers["Authorization"] = authorizationHeader

                    return headers
                }
            }

            // Assumes an avatar always has an `imageUrl`. A null URL throws here.
            val glideUrl = GlideUrl(this.avatar!!.imageUrl!!, headers)
            Glide.with(context)
                .load(glideUrl)
                .into(view)

        } else if (this.avatar == null && view != null) {
            view.setImageDrawable(null)
        }
    }

    /**
     * Sends only "like" or "dislike", with no user id in the shown call, and passes the response
     * fields to `callback`. A successful response with an empty body gives nulls and match false.
     * An HTTP error or network failure gives code "error" with a user-facing message.
     */
    fun likeUser(isLike: Boolean, callback: (code: String?, newSuggestion: MatchEncounterResponse?, chatId: Int?, limitEnds: Date?, match: Boolean, message: String?) -> Unit) {
        val responseTask = DalvemexApi.service.create(SuggestionService::class.java).judgeSuggestion(if (isLike) "like" else "dislike")

        responseTask.enqueue(object: Callback<JudgeResponse> {
            override fun onResponse(call: Call<JudgeResponse>, response: Response<JudgeResponse>) {
                if (response.isSuccessful) {
                    val apiResponse = response.body()
                    val code = apiResponse?.code
                    val newSuggestion = apiResponse?.newSuggestion
                    val chatId = apiResponse?.conversationId
                    val limitEnds = apiResponse?.limitEnds
                    // Missing `isMatch` is read as no match, so the callback's `match` flag is
                    // never null.
                    val isMatch = apiResponse?.isMatch ?: false
                    val message = apiResponse?.message

                    callback(code, newSuggestion, chatId, limitEnds, isMatch, message)
                } else {
                    callback("error", null, null, null, false, "Deze gebruiker kan niet worden beoordeeld, probeer het later opnieuw!")
                }
            }

            override fun onFailure(call: Call<JudgeResponse>, t: Throwable) {
                // Error
                callback("error", null, null, null,false, "De gebruiker kan niet worden beoordeeld, probeer het later opnieuw!")
            }

        })

    }

    /**
     * Returns the straight-line distance in kilometres, or null if either user or any coordinate
     * is missing. `distanceTo` measures in metres, so 2500 m becomes 2.5.
     */
    fun getDistanceBetween(otherUser: User?): Float? {
        if (otherUser == null || lat == null || lng == null || otherUser.lat == null || otherUser.lng == null) return null

        val location1 = Location("").apply {
            latitude = this@User.lat!!
            longitude = this@User.lng!!
        }
        val location2 = Location("").apply {
            latitude = otherUser.lat!!
            longitude = otherUser.lng!!
        }

        return location1.distanceTo(location2) / 1000
    }

    /**
     * Single-choice list: tapping an item dismisses the dialog at once and returns that item's
     * Dutch label as text. The cancel listener reports null.
     */
    fun showLivingSituationPopup(context: Context, callback: (String?) -> Unit): MaterialDialog {
        val dialog = MaterialDialog(context)
            .title(text = "Kies je woonsituatie")
            .listItems(
                items = listOf(
                    "Thuiswonend",
                    "Studentenwoning",
                    "Eigen woning",
                    "Verzorgingshuis"
                ),
                waitForPositiveButton = false,
                selection = { dialog, index, text ->
                    dialog.dismiss()
                    callback(text.toString())
                })
            .negativeButton(text = "Sluiten")
        dialog.show()
        // The listener is attached after `show()`. Cancelling by back press or an outside tap then
        // calls back with null.
        dialog.setOnCancelListener {
            callback(null)
        }

        return dialog
    }

    /**
     * Same flow as the living-situation popup, with the children options as labels.
     */
    fun showChildrenPopup(context: Context, callback: (String?) -> Unit): MaterialDialog {
        val dialog = MaterialDialog(context)
            .title(text = "Kies je situatie")
            .listItems(
                items = listOf(
                    "Ik heb kinderen",
                    "Ik heb geen kinderen",
                    "Ik heb een kinderwens",
                    "Ik heb geen kinderwens"
                ),
                waitForPositiveButton = false,
                selection = { dialog, index, text ->
                    dialog.dismiss()
                    callback(text.toString())
                })
            .negativeButton(text = "Sluiten")
        dialog.show()
        dialog.setOnCancelListener {
            callback(null)
        }

        return dialog
    }

    /**
     * Multi-choice list over `Hobby.allHobbies`. The result is delivered when "Opslaan" is
     * pressed, and null is delivered on cancel.
     */
    fun showHobbiesPopup(context: Context, callback: (List<Hobby>?) -> Unit): MaterialDialog {
        val dialog = MaterialDialog(context)
            .title(text = "Kies je hobby's / interesses")

        val allHobbies = Hobby.allHobbies

        dialog
            .listItemsMultiChoice(
                items = allHobbies.map { it.name ?: "-" },
                initialSelection = hobbies.map { currentHobby ->
                    Hobby.allHobbies.indexOfFirst { it.id == currentHobby.id }
                }.toIntArray(),
                selection = { dialog, indices, items ->
                    val chosenHobbies = Hobby.allHobbies.filter { items.contains<CharSequence?>(it.name) }
                    callback(chosenHobbies)
                })
            .positiveButton(text = "Opslaan")
            .negativeButton(text = "Sluiten")

        dialog.show()
        dialog.setOnCancelListener {
            callback(null)
        }

        return dialog
    }

    /**
     * Languages are kept as one string. Preselection checks whether each label occurs in it as a
     * substring, so a stored "Engels, Nederlands" ticks those two. The callback receives the
     * chosen labels as a list, or null on cancel.
     */
    fun showLanguagesPopup(context: Context, callback: (List<String>?) -> Unit): MaterialDialog {
        val items = listOf(
            "Arabisch",
            "Chinees",
            "Duits",
            "Engels",
            "Frans",
            "Hebreeuws",
            "Italiaans",
            "Japans",
            "Joods",
            "Nederlands",
            "Pools",
            "Portugees",
            "Russisch",
            "Spaans",
            "Turks"
        )

        val dialog = MaterialDialog(context)
            .title(text = "Kies je talen")

        dialog
            .listItemsMultiChoice(
                items = items,
                initialSelection = items.filter {
                    // With no stored languages, nothing is preselected.
                    languages?.contains(it) ?: false
                }.map {
                    items.indexOf(it)
                }.toIntArray(),
                selection = { dialog, indices, items ->
                    callback(items.map { it.toString() })
                })
            .positiveButton(text = "Opslaan")
            .negativeButton(text = "Sluiten")

        dialog.show()
        dialog.setOnCancelListener {
            callback(null)
        }
        return dialog
    }

    /**
     * Registers the push token with the server under the current bearer header. The flag is set
     * only on a "success" body code, and any other outcome leaves the stored flag as it was.
     */
    fun setNotificationToken(token: String) {
        val response = DalvemexApi.service
            .create(UserService::class.java)
            .registerPushNotifications(authorizationHeader, token)
        response.enqueue(object: Callback<SuccessResponse> {
            override fun onResponse(call: Call<SuccessResponse>, response: Response<SuccessResponse>) {
				if (response.isSuccessful && response.body()?.code == "success") {
					didSetNotificationToken = true
				}
            }

            override fun onFailure(call: Call<SuccessResponse>, t: Throwable) {
                // Error
            }
        })
    }
}
