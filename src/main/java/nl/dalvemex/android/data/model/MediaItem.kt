/*
 * One uploaded image, with its id and its image_url.
 */
package nl.dalvemex.android.data.model

import com.google.gson.annotations.SerializedName

class MediaItem {
    var id: Int? = null

    @SerializedName("image_url")
    var imageUrl: String? = null
}
