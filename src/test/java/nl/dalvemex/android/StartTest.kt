package nl.dalvemex.android

import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.User
import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun withoutTokenOpensRegistration() {
        val splash = start(SplashActivity::class.java)
        assertEquals(RegisterStartActivity::class.java.name, nextStarted(splash))
    }

    @Test
    fun withTokenLoadsUserAndOpensHome() {
        loginAs("daan@example.nl")
        val splash = start(SplashActivity::class.java)
        var next: String? = null
        waitFor("main") { next = nextStarted(splash); next != null }
        assertEquals(MainActivity::class.java.name, next)
        assertEquals("Daan", User.current?.name)
        val main = start(MainActivity::class.java)
        waitFor("suggestion") { main.findViewById<android.widget.TextView>(R.id.headerTitle).text == "Sanne" }
    }
}
