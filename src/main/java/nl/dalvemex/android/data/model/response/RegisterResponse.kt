/*
 * Adds a map from field name to error strings beside the inherited token fields.
 */
package nl.dalvemex.android.data.model.response

class RegisterResponse : AccessTokenResponse() {

    var errors: Map<String, ArrayList<String>>? = null

}
