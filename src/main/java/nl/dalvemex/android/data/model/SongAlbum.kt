/*
 * Holds an album's image list, which is empty rather than null by default.
 */
package nl.dalvemex.android.data.model

class SongAlbum {
    var images: List<SongAlbumImage> = emptyList()
}
