/*
 * Hands each new Firebase messaging token to the current user; with no user, the token is dropped.
 */
package nl.dalvemex.android

import com.google.firebase.messaging.FirebaseMessagingService

import nl.dalvemex.android.data.model.User

class DalvemexFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        User.current?.setNotificationToken(token)
    }

}
