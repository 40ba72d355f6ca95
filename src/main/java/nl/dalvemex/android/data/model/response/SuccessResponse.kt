/*
 * Reads a code and message; open so other reply classes can extend it.
 */
package nl.dalvemex.android.data.model.response

open class SuccessResponse {

    val code: String? = null

    val message: String? = null

}
