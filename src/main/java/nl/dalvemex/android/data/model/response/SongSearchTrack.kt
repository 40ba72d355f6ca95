/*
 * Holds the list of Song items nested under the tracks key.
 */
package nl.dalvemex.android.data.model.response

import nl.dalvemex.android.data.model.Song

class SongSearchTrack {

    var items: List<Song>? = null

}
