/*
 * Top level of a song search reply; the songs sit under tracks.items.
 */
package nl.dalvemex.android.data.model.response

class SongSearchResponse {

    var tracks: SongSearchTrack? = null

}
