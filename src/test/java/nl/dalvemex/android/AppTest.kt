package nl.dalvemex.android

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.InetAddress
import java.net.ServerSocket
import java.time.LocalDate
import java.time.Period
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import nl.dalvemex.android.activities.ChatDetailActivity
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.activities.SplashActivity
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
import org.robolectric.RuntimeEnvironment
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

    /**
     * Stores a token and loads the user as SplashActivity does, for a user who has already given
     * the location permission.
     */
    fun signInAs(email: String) {
        loginAs(email)
        val splash = start(SplashActivity::class.java)
        waitFor("user") { nextStarted(splash) != null }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /** A seeded account's age today, as the stand-in works it out from its date of birth. */
    fun age(email: String) = Period.between(LocalDate.parse(stub.account(email)!!.profile["date_of_birth"].asString), LocalDate.now()).years

    /** Stretches Daan's seeded age filter (18 - 40) to Ruben's age once he is past it, so that Sanne and Ruben stay his suggestions. */
    fun keepSuggestionsInAgeFilter() =
        stub.account("daan@example.nl")!!.profile.addProperty("maximum_age", maxOf(40, age("ruben@example.nl")))

    /** Points the app at a closed port on this machine, as if the server were down, until [serverUp]. */
    fun serverDown() {
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        System.setProperty("dalvemex.api.url", stub.apiUrl.replace(Regex(":\\d+/"), ":$port/"))
    }

    fun serverUp() = System.setProperty("dalvemex.api.url", stub.apiUrl)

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

    /** Runs the block in HeaderActivity on the given fragment, then destroys it. */
    fun inHeader(fragmentId: Int, block: (HeaderActivity) -> Unit) {
        val intent = Intent(RuntimeEnvironment.getApplication(), HeaderActivity::class.java).putExtra("fragment_id", fragmentId)
        val c = Robolectric.buildActivity(HeaderActivity::class.java, intent).setup()
        try {
            waitFor { true }
            block(c.get())
        } finally {
            c.pause().stop().destroy()
        }
    }

    /** Picks the rows of the list dialog shown next, confirming a multi-choice list. */
    fun pickRows(vararg rows: Int) {
        var list: RecyclerView? = null
        waitFor("list dialog") {
            list = (latestDialog as? MaterialDialog)?.takeIf { it.isShowing }?.let { runCatching { it.getRecyclerView() }.getOrNull() }
            list?.findViewHolderForAdapterPosition(rows.max()) != null
        }
        rows.forEach { list!!.findViewHolderForAdapterPosition(it)!!.itemView.performClick() }
        (latestDialog as MaterialDialog).takeIf { it.isShowing }?.getActionButton(WhichButton.POSITIVE)?.performClick()
    }

    /** Taps a field the way a finger lifts off it. */
    fun View.tapUp() = dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))

    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The view and all views below it. */
    fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: listOf())

    /** The texts of the dialog showing last, joined by "|"; empty when none is showing. */
    fun dialogText() = latestDialog?.takeIf { it.isShowing }?.let { views(it.window!!.decorView) }
        ?.filterIsInstance<TextView>()?.joinToString("|") { it.text } ?: ""
}
