/*
 * Covers the e-mail login and password reset screens. Each test starts a screen, reaches the
 * activity it starts through follow(), fills fields and clicks, then waits for a dialog text or a
 * started activity, checking User and stub.mails for what was kept.
 */
package nl.dalvemex.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import nl.dalvemex.android.activities.ForgotPasswordActivity
import nl.dalvemex.android.activities.LoginActivity
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginTest : AppTest() {
    /** Wrong credentials show the 401 message; right ones store a token, then Splash opens home. */
    @Test
    fun logIn() {
        val register = start(RegisterStartActivity::class.java)
        register.findViewById<View>(R.id.loginbutton).performClick()
        // follow() consumes the started intent and builds the login screen from it.
        val login = follow(register, LoginActivity::class.java)
        login.findViewById<EditText>(R.id.emailField).setText("daan@example.nl")
        login.findViewById<EditText>(R.id.passwordField).setText("wachtwoord2")
        login.findViewById<View>(R.id.loginButton).performClick()
        waitFor("401 dialog") { "De inloggegevens zijn incorrect, check ze en probeer het opnieuw." in dialogText() }
        // A rejected login stores no access token.
        assertNull(User.accessToken)

        login.findViewById<EditText>(R.id.passwordField).setText("wachtwoord1")
        login.findViewById<View>(R.id.loginButton).performClick()
        // peek leaves the intent in place so follow() can consume it next.
        waitFor("splash") { shadowOf(login).peekNextStartedActivity() != null }
        val splash = follow(login, SplashActivity::class.java)
        // After the login, SplashActivity goes on to MainActivity.
        waitFor("main") { shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, nextStarted(splash))
        assertEquals("Daan", User.current?.name)
    }

    /** The reset screen gets the typed e-mail; empty, known and unknown addresses each get their message. */
    @Test
    fun forgotPassword() {
        val login = start(LoginActivity::class.java)
        login.findViewById<EditText>(R.id.emailField).setText("sanne@example.nl")
        login.findViewById<View>(R.id.forgotButton).performClick()
        val forgot = follow(login, ForgotPasswordActivity::class.java)
        val field = forgot.findViewById<EditText>(R.id.emailField)
        // The address typed on the login screen is carried over.
        assertEquals("sanne@example.nl", field.text.toString())

        field.setText("")
        forgot.findViewById<View>(R.id.forgotButton).performClick()
        // An empty field is rejected without a request, so the dialog is checked without waiting.
        assertEquals(true, "Vul je email in" in dialogText())

        field.setText("sanne@example.nl")
        forgot.findViewById<View>(R.id.forgotButton).performClick()
        waitFor("sent") { "We hebben een e-mail gestuurd naar sanne@example.nl om je wachtwoord te herstellen." in dialogText() }
        // One reset mail went to the known address.
        assertEquals(listOf("sanne@example.nl" to "Wachtwoord herstellen"), stub.mails)

        field.setText("niemand@example.nl")
        forgot.findViewById<View>(R.id.forgotButton).performClick()
        waitFor("unknown") { "Er is geen account met dit e-mailadres" in dialogText() }
        // The unknown address sent no second mail.
        assertEquals(1, stub.mails.size)
    }

    /** Builds the activity the given one started, from the intent it started it with. */
    private fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        // Consumes the started intent, so each call follows the next started activity once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component?.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

}
