/*
 * Reads one status flag; null means the reply lacked it.
 */
package nl.dalvemex.android.data.model.response

class SendMessageResponse {

    var status: Boolean? = null

}
