package nl.dalvemex.android.data.model.response

/**
 * Open so User can carry the field errors a failed save returns, keyed by field.
 */
open class UpdateResponse {
    var errors: Map<String, List<String>>? = null
}
