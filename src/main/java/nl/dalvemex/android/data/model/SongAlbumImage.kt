/*
 * One image of a song's album, read by Gson from its url field.
 */
package nl.dalvemex.android.data.model

class SongAlbumImage {
    var url: String? = null
}
