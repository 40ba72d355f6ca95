/*
 * Checks two device-level flows: registering a new push token with the server, and the location
 * permission popup that MainActivity starts for a result. The push test calls the messaging
 * service's onNewToken directly and polls User.didSetNotificationToken before reading the token
 * stub stored. The popup test changes permission state through Robolectric's application shadow
 * and uses pause and resume to make the popup check it again.
 */
package nl.dalvemex.android

import android.Manifest
import android.app.Activity
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.NoLocationPermissionPopupActivity
import nl.dalvemex.android.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class DeviceTest : AppTest() {
    /** A new push token is registered with the server for the logged-in user. */
    @Test
    fun newPushTokenIsRegistered() {
        loginAs("daan@example.nl")
        // setupService builds and creates the service; onNewToken is called as the platform would
        // on a token change.
        Robolectric.setupService(DalvemexFirebaseMessagingService::class.java).onNewToken("t")
        waitFor("push token") { User.didSetNotificationToken == true }
        assertEquals("t", stub.account("daan@example.nl")!!.pushToken)
    }

    /** Home asks for the popup without fine location; it stays open until granted, then returns RESULT_OK. */
    @Test
    fun locationPopupClosesOnceGranted() {
        loginAs("daan@example.nl")
        val main = start(MainActivity::class.java)
        // The popup is started for a result, so its request code and intent come from the shadow's
        // record.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(NoLocationPermissionPopupActivity.requestCode, request.requestCode)
        val controller = Robolectric.buildActivity(NoLocationPermissionPopupActivity::class.java, request.intent).setup()
        val popup = controller.get()
        popup.findViewById<android.view.View>(R.id.locationPermissionButton).performClick()
        // The button requests exactly the fine location permission.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(popup).lastRequestedPermission.requestedPermissions.toList())
        // Nothing is granted yet, so a resume must leave the popup open.
        controller.pause().resume()
        assertFalse(popup.isFinishing)

        // After granting, the next resume makes the popup finish with RESULT_OK.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        controller.pause().resume()
        assertTrue(popup.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(popup).resultCode)
    }
}
