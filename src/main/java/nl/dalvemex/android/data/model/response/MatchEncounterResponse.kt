/*
 * Gson sets these read-only fields by reflection; absent keys leave them null.
 */
package nl.dalvemex.android.data.model.response

import nl.dalvemex.android.data.model.User

class MatchEncounterResponse {

    val type: String? = null

    val message: String? = null

    val data: User? = null

}
