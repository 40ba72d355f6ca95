/*
 * Runs the Facebook login from RegisterStartActivity without reaching Facebook:
 * ShadowGraphResponse answers the SDK's Graph calls, and logInWithFacebook builds the login result
 * the SDK's own screen would return and hands it to the activity. From there the app's code asks
 * stub about the token, and the tests check which screen opens next and what User holds. A token
 * stub knows logs in; an unknown one leads to the registration stepper filled from the Graph /me
 * answer.
 */
package nl.dalvemex.android

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.GraphRequestBatch
import com.facebook.GraphResponse
import java.net.HttpURLConnection
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.RegisterStepperContainerActivity
import nl.dalvemex.android.data.model.User
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Registers the shadow for every test in this class, so building a GraphResponse from a connection
 * goes through it.
 */
@Config(shadows = [FacebookTest.ShadowGraphResponse::class])
class FacebookTest : AppTest() {
    /**
     * Answers the SDK's Graph requests where it would read Facebook's reply (GET requests never
     * connect before this): /me is [ME], anything else (app settings, gatekeepers) an empty object.
     */
    @Implements(GraphResponse::class)
    class ShadowGraphResponse {
        companion object {
            /**
             * The /me answer; its id matches the user id in the access token built below, and its
             * fields prefill registration.
             */
            val ME = JSONObject("""{"id":"1001","first_name":"Fenna","email":"fenna@example.nl","gender":"female","birthday":"03/15/1990"}""")

            /**
             * JvmStatic so Robolectric finds a static method matching
             * GraphResponse.fromHttpConnection; one response is built per request in the batch, in
             * order.
             */
            @JvmStatic
            @Implementation
            fun fromHttpConnection(connection: HttpURLConnection, requests: GraphRequestBatch) =
                requests.map { GraphResponse(it, connection, "", if (it.graphPath == "me") ME else JSONObject()) }
        }
    }

    /** Presses the Facebook button and hands the login back as Facebook's login screen would. */
    private fun logInWithFacebook(token: String): RegisterStartActivity {
        val activity = start(RegisterStartActivity::class.java)
        activity.findViewById<View>(R.id.facebookLoginButton).performClick()
        // The button starts FacebookActivity; its intent is consumed here and reused for
        // receiveResult.
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, login.component?.className)
        // The login request the SDK placed in the intent, needed to build a result that matches
        // it.
        val request = login.getBundleExtra("com.facebook.LoginFragment:Request")!!.getParcelable<Parcelable>("request")!!
        // The token string is what the tests either set as fbToken on a stub account or leave
        // unknown.
        val accessToken = AccessToken(token, FacebookSdk.getApplicationId(), "1001", listOf("email", "user_gender", "user_birthday"),
            null, null, AccessTokenSource.WEB_VIEW, null, null, null)
        // createTokenResult is not public, so it is reached by reflection; the result is the
        // Parcelable the SDK expects back.
        val result = Class.forName("com.facebook.login.LoginClient\$Result")
            .getDeclaredMethod("createTokenResult", request.javaClass, AccessToken::class.java)
            .apply { isAccessible = true }.invoke(null, request, accessToken) as Parcelable
        // Delivered as RESULT_OK under the extra key the SDK reads, so the SDK's callback runs as
        // after a real login.
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, Intent().putExtra("com.facebook.LoginFragment:Result", result))
        return activity
    }

    private fun opened(activity: Activity): String? {
        var opened: String? = null
        // The next screen opens only after the server answers, so nextStarted is polled until it
        // returns a class name.
        waitFor("next screen") { opened = nextStarted(activity); opened != null }
        return opened
    }

    /** A Facebook account the server knows logs in and opens MainActivity. */
    @Test
    fun knownFacebookAccountLogsIn() {
        // Links the token to Sanne's account so the server recognises it.
        stub.account("sanne@example.nl")!!.fbToken = "fb-sanne"
        val activity = logInWithFacebook("fb-sanne")
        assertEquals(MainActivity::class.java.name, opened(activity))
        assertEquals("Sanne", User.current?.name)
        assertNotNull(User.accessToken)
    }

    /** An unknown Facebook account (404) opens the prefilled stepper without Email and Password, the token as password. */
    @Test
    fun unknownFacebookAccountRegisters() {
        val activity = logInWithFacebook("fb-nieuw")
        assertEquals(RegisterStepperContainerActivity::class.java.name, opened(activity))
        val user = User.current!!
        // The values come from ME; "03/15/1990" becomes "1990-03-15".
        assertEquals(listOf("Fenna", "fenna@example.nl", 2, "1990-03-15"), listOf(user.name, user.email, user.gender, user.dateOfBirthString))

        val stepper = start(RegisterStepperContainerActivity::class.java)
        // The Facebook token is kept as the new account's password.
        assertEquals("fb-nieuw", User.current?.password)
        assertEquals("Name Birthdate Church JobStudy Bio Hobbies ProfilePicture Terms Location",
            stepper.fragments.joinToString(" ") { it.javaClass.simpleName.removeSuffix("RegisterFragment") })
        // The current step and the total, read from two views.
        assertEquals("2/10", stepper.findViewById<TextView>(R.id.stepperCurrentNumber).text.toString() +
            stepper.findViewById<TextView>(R.id.stepperTotalNumber).text)
        assertEquals("Fenna", stepper.findViewById<EditText>(R.id.registerNameField).text.toString())
    }
}
