/*
 * One artist of a song, read by Gson from its name field.
 */
package nl.dalvemex.android.data.model

class SongArtist {
    var name: String? = null
}
