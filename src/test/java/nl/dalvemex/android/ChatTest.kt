/*
 * Exercises the chat screens end to end against the shared stub: the chat list in MainActivity,
 * ChatDetailActivity and the profile it opens. Each test seeds state on stub (sign-in, blockers, a
 * cleared chat list), drives the views by clicks, then polls with waitFor until the asynchronous
 * answer shows and checks both the screen and what stub recorded. ChatDetailActivity takes its
 * conversation from the static ChatDetailActivity.conversation, which is set (directly or by the
 * list's click) before the activity is built. openChat wraps that and returns only after the first
 * two loads have landed. Controllers are destroyed in finally blocks so a failed assertion leaves
 * no activity running.
 */
package nl.dalvemex.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import nl.dalvemex.android.activities.ChatDetailActivity
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.ProfileDetailActivity
import nl.dalvemex.android.data.model.Conversation
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ChatTest : AppTest() {
    /**
     * Re-read on each access; single() throws unless stub holds exactly one chat, so code that
     * clears stub.chats must take the id first, as emptyListAndMissingConversation does.
     */
    private val chat get() = stub.chats.single()
    /**
     * Daan's stub account id, used to check read markers, senders and blockers; the !! fails at
     * once if the seeded account is missing.
     */
    private val daanId get() = stub.account("daan@example.nl")!!.id

    /**
     * ChatDetailActivity on the seeded conversation, given by id as the match popup does, once both
     * loads that opening starts (its own and the refresh timer's first) have landed.
     */
    private fun openChat(): ActivityController<ChatDetailActivity> {
        signInAs("daan@example.nl")
        // Only the id is given; the rest of the conversation must come from the activity's own
        // load.
        ChatDetailActivity.conversation = Conversation().apply { id = chat.id }
        // Counts adapter onChanged calls; two are awaited because opening starts two loads, and
        // waiting for only the first would let the second land mid-test and redraw the rows.
        var loads = 0
        // create() runs nothing posted to the main looper, so no answer lands before the count starts.
        val c = Robolectric.buildActivity(ChatDetailActivity::class.java).create()
        // The adapter already exists after create(), so the observer is attached before any load
        // can notify it.
        c.get().findViewById<RecyclerView>(R.id.messagesRecyclerView).adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { loads++ }
        })
        // The lifecycle is finished by hand after create() so the observer above is in place
        // before the loads start.
        c.start().postCreate(null).resume().visible().topActivityResumed(true)
        // Both conditions are needed: the count says the loads are done, the row check says the
        // list has been laid out.
        waitFor("messages") { loads >= 2 && row(c.get(), 0) != null }
        return c
    }

    /**
     * Null while the item at pos is not laid out, so callers use it inside waitFor until the list
     * has drawn; position 0 holds the newest message, as the assertions below show.
     */
    private fun row(a: Activity, pos: Int, list: Int = R.id.messagesRecyclerView) =
        a.findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(pos)?.itemView

    /** The chat list with its unread count, a row opens the conversation, a message is sent, the avatar opens the profile. */
    @Test
    fun listsChatsOpensConversationSendsAndShowsProfile() {
        keepSuggestionsInAgeFilter()
        signInAs("daan@example.nl")
        val main = start(MainActivity::class.java)
        // The chat tab is pressed only after Discover has shown its album.
        waitFor("discover") { main.text(R.id.spotifyAlbumTitle) == "Zondagmorgen" }
        main.findViewById<View>(R.id.chatTab).performClick()
        // Waits on the unread count text and the first row together, since the header and the list
        // can fill at different times.
        waitFor("chats") { main.text(R.id.headerMessage) == "1 nieuwe berichten" && row(main, 0, R.id.chatRecyclerView) != null }
        val item = row(main, 0, R.id.chatRecyclerView)!!
        // Title and subtitle are joined with "|" so one assertion reports both on failure.
        assertEquals("Lotte|Hoi Daan! Vind ik ook.", item.findViewById<TextView>(R.id.chatItemTitle).text.toString() + "|" + item.findViewById<TextView>(R.id.chatItemSubtitle).text)
        assertEquals(View.VISIBLE, item.findViewById<View>(R.id.unreadIndicator).visibility)

        item.performClick()
        assertEquals(ChatDetailActivity::class.java.name, nextStarted(main))
        // Built without an intent: the activity takes the conversation the row's click stored in
        // ChatDetailActivity.conversation.
        val detail = Robolectric.buildActivity(ChatDetailActivity::class.java).setup()
        var profile: ActivityController<ProfileDetailActivity>? = null
        try {
            val a = detail.get()
            waitFor("messages") { row(a, 0) != null }
            assertEquals("Hoi Daan! Vind ik ook.", row(a, 0)!!.findViewById<TextView>(R.id.chatMessage).text.toString())
            // Opening the chat marks its newest message read for Daan on the server.
            assertEquals(chat.messages.last().id, chat.read[daanId])

            a.findViewById<EditText>(R.id.chatMessageField).setText("Tot zaterdag!")
            a.findViewById<View>(R.id.sendMessageButton).performClick()
            // Taken right after the click, while the message is still pending in the activity's
            // own list; its sending and error fields are what the wait below watches.
            val sent = ChatDetailActivity.conversation!!.messages!!.last()
            // Stops on either outcome, so a failed send ends the wait and fails the next assertion
            // instead of timing out.
            waitFor("sent") { sent.sending == false || sent.error != null }
            // Checks in one assertion that no error was set and that the server's newest message
            // is the typed text.
            assertEquals(null to "Tot zaterdag!", sent.error to chat.messages.last().text)
            assertEquals(daanId, chat.messages.last().from)
            // The field is cleared after a successful send.
            assertEquals("", a.text(R.id.chatMessageField))

            // The other user's avatar opens ProfileDetailActivity.
            a.findViewById<View>(R.id.chatSecondImage).performClick()
            assertEquals(ProfileDetailActivity::class.java.name, nextStarted(a))
            profile = Robolectric.buildActivity(ProfileDetailActivity::class.java).setup()
            val p = profile.get()
            waitFor("profile") { p.text(R.id.headerTitle) == "Lotte" }
            assertEquals("Terug", p.text(R.id.headerButton))
            // Opened from a chat, the profile offers a back button and no like buttons.
            assertEquals(View.GONE, p.findViewById<View>(R.id.likeButtonsIncludeView).visibility)
            assertEquals("Architect", p.text(R.id.jobText))
        } finally {
            // The profile controller exists only if the test got that far, hence the nullable.
            profile?.destroy()
            detail.destroy()
        }
    }

    /** A send that fails becomes a retry item that outlives a refresh and resends once the server accepts it. */
    @Test
    fun failedSendBecomesRetryItemThatResends() {
        val detail = openChat()
        try {
            val a = detail.get()
            // The stand-in refuses messages while Lotte blocks the chat.
            synchronized(stub) { chat.blockers += stub.account("lotte@example.nl")!!.id }
            a.findViewById<EditText>(R.id.chatMessageField).setText("Ben je er nog?")
            a.findViewById<View>(R.id.sendMessageButton).performClick()
            // A refused send turns the newest row into an item with an error view, which is the
            // retry target.
            waitFor("retry item") { row(a, 0)?.findViewById<View>(R.id.errorChatMessage) != null }
            // The seeded chat holds two messages, so the server stored nothing.
            assertEquals(2, chat.messages.size)
            // A refresh while the failed item is shown; the blocked bar showing proves the reload
            // landed, and row 0 must still be the retry item afterwards.
            a.loadConversation(false)
            waitFor("refresh") { a.findViewById<View>(R.id.userBlockedBar).visibility == View.VISIBLE }

            val retry = row(a, 0)!!.findViewById<View>(R.id.errorChatMessage)
            // The lock is held while the blockers change, as when adding them.
            synchronized(stub) { chat.blockers.clear() }
            retry.performClick()
            // Row 0 showing the text and the server holding a third message both need the resend
            // to land.
            waitFor("resent") { row(a, 0)?.findViewById<TextView>(R.id.chatMessage)?.text == "Ben je er nog?" && chat.messages.size == 3 }
            assertEquals("Ben je er nog?", chat.messages.last().text)
        } finally {
            detail.destroy()
        }
    }

    /** Blocking and unblocking through the more menu reach the server and toggle the blocked bar; a refresh without a body keeps the chat. */
    @Test
    fun blockAndUnblockThroughMoreMenu() {
        val detail = openChat()
        try {
            val a = detail.get()
            // Opens the more menu, waits for its first row, checks that its only TextView carries
            // the expected label, then clicks it; the first entry switches between block and
            // unblock.
            val choose = { item: String ->
                a.findViewById<View>(R.id.chatDetailMoreButton).performClick()
                waitFor("menu") { (latestDialog as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(0) != null }
                val row = (latestDialog as MaterialDialog).getRecyclerView().findViewHolderForAdapterPosition(0)!!.itemView
                assertEquals(item, views(row).filterIsInstance<TextView>().single().text.toString())
                row.performClick()
            }
            choose("Gebruiker blokkeren")
            waitFor("blocked") { a.findViewById<View>(R.id.userBlockedBar).visibility == View.VISIBLE }
            // Only Daan, who blocked, is listed as a blocker.
            assertEquals(setOf(daanId), chat.blockers)
            // While blocked the message field is hidden.
            assertEquals(View.GONE, a.findViewById<View>(R.id.chatMessageField).visibility)

            choose("Gebruiker deblokkeren")
            waitFor("unblocked") { a.findViewById<View>(R.id.userBlockedBar).visibility == View.GONE }
            assertEquals(emptySet<Int>(), chat.blockers)
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.chatMessageField).visibility)

            // A chat whose loads are answered without a body keeps its conversation.
            val empty = MockWebServer().apply { setDispatcher(object : Dispatcher() { override fun dispatch(r: RecordedRequest) = MockResponse().setResponseCode(204) }); start() }
            // Points dalvemex.api.url at the server that answers 204 to every request, before the
            // second activity is built.
            System.setProperty("dalvemex.api.url", empty.url("/").toString())
            val second = Robolectric.buildActivity(ChatDetailActivity::class.java).setup()
            val progress = second.get().findViewById<View>(R.id.progressBar)
            // Two loads, each awaited until the progress bar hides, so a bodiless answer is
            // handled more than once.
            repeat(2) { second.get().loadConversation(); waitFor("load") { progress.visibility == View.GONE } }
            // The static conversation still has the seeded chat's id after both empty answers.
            assertEquals(chat.id, ChatDetailActivity.conversation?.id)
            second.destroy()
            empty.shutdown()
        } finally {
            detail.destroy()
        }
    }

    /** With no conversations the list shows its empty state; one the server no longer has shows one error dialog however often it reloads, and closes. */
    @Test
    fun emptyListAndMissingConversation() {
        // Taken before clearing stub.chats, after which the chat getter would throw.
        val id = chat.id
        stub.chats.clear()
        keepSuggestionsInAgeFilter()
        signInAs("daan@example.nl")
        val main = start(MainActivity::class.java)
        waitFor("discover") { main.text(R.id.spotifyAlbumTitle) == "Zondagmorgen" }
        main.findViewById<View>(R.id.chatTab).performClick()
        // With no chats the header reads that there are no new messages and noMatchesView shows.
        waitFor("chats") { main.text(R.id.headerMessage) == "Geen nieuwe berichten" }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.noMatchesView).visibility)

        // Sets only the id of a chat the server no longer has.
        ChatDetailActivity.conversation = Conversation().apply { this.id = id }
        val detail = Robolectric.buildActivity(ChatDetailActivity::class.java).setup()
        try {
            waitFor("error") { "De chat kan niet worden geladen" in dialogText() }
            val progress = detail.get().findViewById<View>(R.id.progressBar)
            // A second load of the same missing chat; once it ends, exactly one dialog may be
            // showing.
            detail.get().loadConversation()
            waitFor("reloaded") { progress.visibility == View.GONE }
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
            (latestDialog as MaterialDialog).getActionButton(WhichButton.POSITIVE).performClick()
            // Pressing the dialog's positive button finishes the activity.
            assertTrue(detail.get().isFinishing)
        } finally {
            detail.destroy()
        }
    }
}
