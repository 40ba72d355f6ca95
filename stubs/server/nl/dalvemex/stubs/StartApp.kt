// Starts the app in its host here, Robolectric, against the stand-in server: it launches
// SplashActivity through DalvemexApp as Android would, follows the screens it opens and prints the
// one it lands on with the texts shown there. With -Dstart.login=<e-mail of a seeded account> a
// token of that account is stored first, as a login would have done.
package nl.dalvemex.stubs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.User
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        StubServer.start()
        System.getProperty("start.login")?.let { User.setToken(StubServer.issueToken(it), 3600) }

        var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        while (true) {
            settle()
            // Screens opened for a result (popups) are named, the others are followed.
            val next = shadowOf(activity).nextStartedActivityForResult ?: break
            if (next.requestCode >= 0) {
                println("It also opened ${next.intent.component?.shortClassName} for a result.")
                break
            }
            activity = Robolectric.buildActivity(Class.forName(next.intent.component!!.className) as Class<Activity>, next.intent).setup().get()
        }

        println("Landed on ${activity.javaClass.simpleName}, showing:")
        texts(activity.window.decorView).forEach { println("  $it") }
        StubServer.shutdown()
    }

    /** Lets the main looper run while the stand-in answers. */
    private fun settle() {
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> listOf()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> listOf()
    }
}
