package nl.dalvemex.android

import android.widget.TextView
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    /** Without a stored token, or with one the server rejects, the app starts at registration. */
    @Test
    fun withoutTokenOpensRegistration() {
        val splash = start(SplashActivity::class.java)
        assertEquals(RegisterStartActivity::class.java.name, nextStarted(splash))

        User.accessToken = "verlopen"
        val rejected = start(SplashActivity::class.java)
        var next: String? = null
        waitFor("registration") { next = nextStarted(rejected); next != null }
        assertEquals(RegisterStartActivity::class.java.name, next)
        assertEquals(null, User.accessToken)
    }

    /** A stored token loads the user from the server and opens home. */
    @Test
    fun withTokenLoadsUserAndOpensHome() {
        loginAs("daan@example.nl")
        val splash = start(SplashActivity::class.java)
        var next: String? = null
        waitFor("main") { next = nextStarted(splash); next != null }
        assertEquals(MainActivity::class.java.name, next)
        assertEquals("Daan", User.current?.name)
    }

    /** A network failure shows the error dialog; its retry loads the user and opens home. */
    @Test
    fun networkFailureRetries() {
        loginAs("daan@example.nl")
        serverDown()
        val splash = start(SplashActivity::class.java)
        waitFor("error dialog") { latestDialog?.isShowing == true }
        val views = views(latestDialog!!.window!!.decorView).filterIsInstance<TextView>()
        assertTrue(views.any { it.text.contains("check je internetverbinding") })
        assertEquals(null, User.current)
        serverUp()
        views.first { it.text == "Opnieuw" }.performClick()
        var next: String? = null
        waitFor("main") { next = nextStarted(splash); next != null }
        assertEquals(MainActivity::class.java.name, next)
        assertEquals("Daan", User.current?.name)
    }
}
