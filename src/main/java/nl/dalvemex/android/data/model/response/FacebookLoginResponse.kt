/*
 * Adds no fields; parses the same token reply as its parent class.
 */
package nl.dalvemex.android.data.model.response

class FacebookLoginResponse : AccessTokenResponse()
