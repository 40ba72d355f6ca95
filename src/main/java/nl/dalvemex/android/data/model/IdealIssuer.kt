/*
 * Holds an issuer's id and name, plus one shared, initially empty issuer list.
 */
package nl.dalvemex.android.data.model

class IdealIssuer {
    var id: String = ""

    var name: String? = null

    companion object {
        var allIdealIssuers = listOf<IdealIssuer>()
    }
}
