/*
 * Drives MainActivity's Discover tab and the screens it leads to against stub: the shown
 * suggestion, liking and disliking, the popups a judgement can open, the filter screen, and
 * answers that arrive after their screen is gone. home() signs in Daan and returns once Sanne is
 * on screen; tests then click, poll with waitFor, and check both the views and the judgements,
 * chats, mails and profile values stub recorded. Started activities are read from Robolectric's
 * shadow and rebuilt with open(), or answered with receiveResult where MainActivity waits for a
 * result. Static fields on DiscoverFragment, ChatFragment and ChatDetailActivity carry state
 * between screens and are checked directly.
 */
package nl.dalvemex.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import io.apptik.widget.MultiSlider
import java.time.Duration
import nl.dalvemex.android.activities.ChatDetailActivity
import nl.dalvemex.android.activities.FilterActivity
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.MatchPopupActivity
import nl.dalvemex.android.activities.NoLikesPopupActivity
import nl.dalvemex.android.activities.VerifyEmailPopupActivity
import nl.dalvemex.android.fragments.ChatFragment
import nl.dalvemex.android.fragments.DiscoverFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DiscoverTest : AppTest() {
    /**
     * Getters re-read stub on each access, so they see what requests changed; !! fails at once on
     * a missing seeded account.
     */
    private val daan get() = stub.account("daan@example.nl")!!
    private val sanne get() = stub.account("sanne@example.nl")!!

    /** The home screen on the Discover tab, showing Sanne. */
    private fun home(): MainActivity {
        keepSuggestionsInAgeFilter()
        signInAs("daan@example.nl")
        // Returns once the header shows Sanne, the first suggestion.
        return start(MainActivity::class.java).also { m -> waitFor("suggestion") { m.text(R.id.headerTitle) == "Sanne" } }
    }

    /**
     * setup() runs the activity up to resumed and visible, using the intent the caller captured.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent?) = Robolectric.buildActivity(type, intent).setup()

    /** The suggestion's details; a like matches Sanne and opens the chat; a dislike ends with the no-more message. */
    @Test
    fun showsSuggestionAndLikeMatchesIntoChat() {
        daan.profile.addProperty("maximum_distance", 500)
        val main = home()
        assertEquals("ze is op 20 km van jou!", main.text(R.id.headerMessage))
        val bio = main.text(R.id.bioText)
        // The bio joins Sanne's text, her age from age() and her hobby with fixed phrases; only
        // its start and one later sentence are asserted.
        assertTrue(bio, bio.startsWith("Altijd in voor een kop koffie.\n\nIk ben ${age("sanne@example.nl")} jaar jong. Ik ga in mijn vrije tijd graag Koken."))
        assertTrue(bio, "Mijn opleidinigsniveau is HBO. Ik spreek Nederlands, Engels." in bio)
        assertEquals("Gereformeerd", main.text(R.id.churchText))
        assertEquals("Verpleegkunde", main.text(R.id.studyText))
        assertEquals(View.GONE, main.findViewById<View>(R.id.jobTitle).visibility)
        val hobbies = main.findViewById<RecyclerView>(R.id.hobbiesRecyclerView)
        // Three hobbies and two media items are shown for Sanne.
        assertEquals(3, hobbies.adapter!!.itemCount)
        assertEquals(2, main.findViewById<RecyclerView>(R.id.mediaRecyclerView).adapter!!.itemCount)
        waitFor("album") { main.text(R.id.spotifyAlbumTitle) == "Zondagmorgen" }

        main.findViewById<View>(R.id.likeButton).performClick()
        var popup: Intent? = null
        // The popup starts only once the like's answer lands, so nextStartedActivity is polled;
        // each call consumes the intent it returns.
        waitFor("match") { popup = shadowOf(main).nextStartedActivity; popup != null }
        assertEquals(MatchPopupActivity::class.java.name, popup!!.component!!.className)
        // A like is stored as true in Daan's judgements, a dislike as false, as the end of this
        // test checks.
        assertEquals(true, daan.judged[sanne.id])
        // single() fails unless exactly one chat has the users Daan then Sanne, in that order.
        val chat = stub.chats.single { it.users == listOf(daan.id, sanne.id) }
        // After the match Ruben replaces Sanne as the suggestion.
        waitFor("next suggestion") { main.text(R.id.headerTitle) == "Ruben" }

        // Built from the intent main started, so the popup sees the same extras.
        val match = open(MatchPopupActivity::class.java, popup).get()
        assertEquals("Daan & Sanne", match.text(R.id.matchNames))
        match.findViewById<View>(R.id.matchChatButton).performClick()
        assertEquals(ChatDetailActivity::class.java.name, nextStarted(match))
        val detail = Robolectric.buildActivity(ChatDetailActivity::class.java).setup()
        try {
            // Once loaded, the conversation's other user is Sanne and its id is the new chat's.
            waitFor("conversation") { ChatDetailActivity.conversation?.to?.name == "Sanne" }
            assertEquals(chat.id, ChatDetailActivity.conversation!!.id)
        } finally {
            detail.destroy()
        }

        // main is still alive, so the dislike judges Ruben.
        main.findViewById<View>(R.id.disLikeButton).performClick()
        // With no one left the message container shows.
        waitFor("no more") { main.findViewById<View>(R.id.messageContainer).visibility == View.VISIBLE }
        assertEquals(false, daan.judged[stub.account("ruben@example.nl")!!.id])
    }

    /** A limit_reached answer opens the countdown popup, email_verification the resend popup, another error its dialog. */
    @Test
    fun judgingOutcomes() {
        val main = home()
        val like = main.findViewById<View>(R.id.likeButton)

        // With the limit at zero the next like is refused with limit_reached.
        stub.likeLimit = 0
        like.performClick()
        var intent: Intent? = null
        waitFor("limit") { intent = shadowOf(main).nextStartedActivity; intent != null }
        assertEquals(NoLikesPopupActivity::class.java.name, intent!!.component!!.className)
        val noLikes = open(NoLikesPopupActivity::class.java, intent)
        // Advances the main looper clock by one second so the countdown ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The regex accepts 23:59:40 through 23:59:59, a countdown just under a day after one
        // tick.
        assertTrue(noLikes.get().text(R.id.timerText), Regex("23:59:[45]\\d").matches(noLikes.get().text(R.id.timerText)))
        noLikes.get().findViewById<View>(R.id.dalvemexPlusButton).performClick()
        val plus = shadowOf(noLikes.get()).nextStartedActivity
        // The plus button opens HeaderActivity with fragment_id 3; the default of -1 makes a
        // missing extra fail.
        assertEquals(HeaderActivity::class.java.name to 3, plus.component!!.className to plus.getIntExtra("fragment_id", -1))
        noLikes.destroy()
        // A refused like leaves Sanne unjudged, so the next like still targets her.
        assertEquals(null, daan.judged[sanne.id])

        // An unverified account makes the like answer email_verification.
        daan.verified = false
        like.performClick()
        waitFor("verify") { intent = shadowOf(main).nextStartedActivity; intent != null }
        assertEquals(VerifyEmailPopupActivity::class.java.name, intent!!.component!!.className)
        val verify = open(VerifyEmailPopupActivity::class.java, intent).get()
        verify.findViewById<View>(R.id.sendMailButton).performClick()
        waitFor("mail") { "bevestigingsmail" in dialogText() }
        assertTrue(dialogText(), "We hebben een nieuwe bevestigingsmail gestuurd naar daan@example.nl." in dialogText())
        // stub.mails records one pair of address and subject per mail sent.
        assertEquals(listOf("daan@example.nl" to "Bevestig je e-mailadres"), stub.mails)

        daan.verified = true
        // Daan verified but without a suggestion makes the server answer another error, shown as a
        // plain dialog.
        daan.suggestion = null
        like.performClick()
        waitFor("error") { "Er is geen suggestie om te beoordelen" in dialogText() }
        // Nothing is started for that error.
        assertEquals(null, nextStarted(main))
    }

    /** Answers that land after their tab or the home screen was left are kept, without touching the views that are gone. */
    @Test
    fun answersAfterLeavingAreKept() {
        daan.profile.addProperty("maximum_distance", 500)
        keepSuggestionsInAgeFilter()
        signInAs("daan@example.nl")
        // Kept as a controller so the activity can be destroyed while a request is open below.
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = c.get()
        waitFor("album") { main.text(R.id.spotifyAlbumTitle) == "Zondagmorgen" }
        // Holds the current album object; the wait below needs a different object, so a fresh
        // answer.
        val album = DiscoverFragment.user!!.album
        val tab = { id: Int -> main.findViewById<View>(id).performClick(); waitFor { true } }
        // The stand-in answers nothing until the block ends: the chat list and Sanne's album are asked for, then their tabs are left.
        synchronized(stub) { tab(R.id.chatTab); tab(R.id.discoverTab); tab(R.id.profileTab) }
        // Both answers landed after their tabs were left and are kept in the static ChatFragment
        // and DiscoverFragment fields.
        waitFor("answers") { ChatFragment.conversations?.size == 1 && DiscoverFragment.user!!.album !== album }

        tab(R.id.discoverTab)
        // Holding the lock, the like is sent and the activity destroyed, so its answer can only
        // arrive after MainActivity is gone.
        synchronized(stub) { main.findViewById<View>(R.id.likeButton).performClick(); c.pause().stop().destroy() }
        // That late answer still moves DiscoverFragment.user to Ruben and the server records the
        // like.
        waitFor("next suggestion") { DiscoverFragment.user?.name == "Ruben" }
        assertEquals(true, daan.judged[sanne.id])
    }

    /** The filter icon opens FilterActivity; saved filters reach the server and the suggestion reloads within them. */
    @Test
    fun filtersSaveAndReloadSuggestion() {
        val main = home()
        main.findViewById<View>(R.id.headerFilterIcon).performClick()
        // The filter screen is started for a result; its intent is kept to pass back later.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(FilterActivity::class.java.name, request.component!!.className)
        val filter = open(FilterActivity::class.java, request).get()
        // A window around Ruben's age, e.g. age 30 gives 22 to 37.
        val (min, max) = age("ruben@example.nl").let { it - 8 to it + 7 }
        filter.findViewById<MultiSlider>(R.id.ageSlider).apply { getThumb(1).value = max; getThumb(0).value = min }
        filter.findViewById<MultiSlider>(R.id.distanceSlider).getThumb(0).value = 500
        filter.findViewById<View>(R.id.churchFilterButton).performClick()
        // The church dialog is ready once its list shows "Hervormd".
        waitFor("churches") { "Hervormd" in dialogText() }
        (latestDialog as MaterialDialog).apply {
            // Selects the first church, then confirms, so the button shows the chosen name.
            getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            getActionButton(WhichButton.POSITIVE).performClick()
        }
        assertEquals("$min - $max", filter.text(R.id.ageText))
        assertEquals("Hervormd", filter.text(R.id.churchFilterButton))

        filter.findViewById<View>(R.id.saveFilterButton).performClick()
        waitFor("saved") { filter.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        // Reads the four stored profile values into one string; the chosen church is stored as
        // [1].
        assertEquals("{$min,$max,500,[1]}", daan.profile.run { "{${get("minimum_age")},${get("maximum_age")},${get("maximum_distance")},${get("preferred_churches")}}" })

        // Hands MainActivity the filter result it waits for, which starts a new suggestion load.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        waitFor("reloaded") { main.text(R.id.headerTitle) == "Ruben" }
    }

    /** No one within the filters shows the server's message and a filter button; a failed reload the generic message without it. */
    @Test
    fun noSuggestionMessages() {
        // A one-kilometre limit leaves no one within the filters.
        daan.profile.addProperty("maximum_distance", 1)
        signInAs("daan@example.nl")
        val main = start(MainActivity::class.java)
        val filterButton = main.findViewById<View>(R.id.changeFilterButton)
        // The server's own message is shown together with the change-filter button.
        waitFor("message") { main.text(R.id.messageField).startsWith("Er zijn geen nieuwe mensen binnen je filters.") }
        assertEquals(View.VISIBLE, filterButton.visibility)
        filterButton.performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(FilterActivity::class.java.name, request.component!!.className)

        // Stub is shut down so the reload started by the result below fails.
        stub.shutdown()
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        waitFor("failed") { main.text(R.id.messageField) == "Er kan geen suggestie worden geladen." }
        // After a failed load the filter button is hidden again.
        assertEquals(View.GONE, filterButton.visibility)
    }

    /** A failed save offers a retry that saves once the server answers again. */
    @Test
    fun failedFilterSaveRetries() {
        signInAs("daan@example.nl")
        // Started directly, without MainActivity.
        val filter = start(FilterActivity::class.java)
        filter.findViewById<MultiSlider>(R.id.distanceSlider).getThumb(0).value = 250
        // Stub stops before the save, so the save fails.
        stub.shutdown()
        filter.findViewById<View>(R.id.saveFilterButton).performClick()
        waitFor("error") { "De filters kunnen niet worden opgeslagen" in dialogText() }
        // A failed save keeps the screen open.
        assertEquals(false, filter.isFinishing)

        // Stub restarts and Daan logs in again before the retry.
        stub.start()
        loginAs("daan@example.nl")
        (latestDialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
        // The positive button retries; success finishes with RESULT_OK and stores 250.
        waitFor("saved") { filter.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filter).resultCode)
        assertEquals(250, daan.profile["maximum_distance"].asInt)
    }
}
