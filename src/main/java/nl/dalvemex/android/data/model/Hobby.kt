package nl.dalvemex.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * Equal by value, so a hobby from the loaded list can be removed from the user's list.
 */
data class Hobby(
    var id: Int? = null,
    var name: String? = null,
    var color1: String? = null,
    var color2: String? = null,
    @SerializedName("image_url")
    var imageUrl: String? = null
) {
    companion object {
        /**
         * Cached list of all hobbies, empty until loaded.
         */
        var allHobbies: List<Hobby> = listOf()
    }
}
