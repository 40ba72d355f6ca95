package nl.dalvemex.android

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import nl.dalvemex.android.activities.ChatDetailActivity
import nl.dalvemex.android.data.model.Church
import nl.dalvemex.android.data.model.Hobby
import nl.dalvemex.android.data.model.IdealIssuer
import nl.dalvemex.android.data.model.StudyLevel
import nl.dalvemex.android.data.model.User
import nl.dalvemex.android.fragments.ChatFragment
import nl.dalvemex.android.fragments.DiscoverFragment
import nl.dalvemex.stubs.StubServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Runs each test under Robolectric against a fresh stand-in server, with the app's shared state
 * as a new process would have it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val stub = StubServer

    @Before
    fun startServer() {
        stub.start()
        User.current = User()
        DiscoverFragment.user = null
        ChatFragment.conversations = null
        ChatDetailActivity.conversation = null
        Church.churches = mutableListOf()
        StudyLevel.levels = mutableListOf()
        Hobby.allHobbies = listOf()
        IdealIssuer.allIdealIssuers = listOf()
    }

    @After
    fun stopServer() = stub.shutdown()

    /** Stores a token of the seeded account, as a login would. */
    fun loginAs(email: String) {
        User.setToken(stub.issueToken(email), 3600)
    }

    /** Runs the main looper until the condition holds (the network answers on other threads). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun <T : Activity> start(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** The class of the activity the given one started last. */
    fun nextStarted(activity: Activity) = shadowOf(activity).nextStartedActivity?.component?.className

    val latestDialog: Dialog? get() = ShadowDialog.getLatestDialog()
}
