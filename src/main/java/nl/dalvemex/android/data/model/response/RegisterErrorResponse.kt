/*
 * Maps each registration field to its list of error strings; a field with no errors stays null.
 */
package nl.dalvemex.android.data.model.response

import com.google.gson.annotations.SerializedName

class RegisterErrorResponse {

    var name: List<String>? = null

    var email: List<String>? = null

    var password: List<String>? = null

    var gender: List<String>? = null

    var church: List<String>? = null

    var latitude: List<String>? = null

    var longitude: List<String>? = null

    /**
     * Snake-case keys need SerializedName; the other fields match their JSON key by name.
     */
    @SerializedName("date_of_birth")
    var dateOfBirth: List<String>? = null

    var hobbies: List<String>? = null

    var bio: List<String>? = null

    @SerializedName("terms_accepted")
    var termsAccepted: List<String>? = null

}
