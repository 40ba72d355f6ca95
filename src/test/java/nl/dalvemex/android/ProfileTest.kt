/*
 * Exercises the profile screens under Robolectric: the main activity's profile tab, the profile
 * editor that HeaderActivity hosts as fragment 0, and SpotifySearchActivity. Each test acts on
 * real views and runs pending work with waitFor. It then checks what the test server holds or what
 * the activity shows. The Spotify test points the system property dalvemex.spotify.url at a
 * throwaway MockWebServer and must set it back to the stub's spotify path before it ends, because
 * later searches read that property.
 */
package nl.dalvemex.android

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import nl.dalvemex.android.activities.HeaderActivity
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.ProfileDetailActivity
import nl.dalvemex.android.activities.SpotifySearchActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTest() {
    /**
     * A getter, so every read fetches the account's current profile from the stub. Values come
     * back as JSON elements, so toString keeps the quotes of strings, as in "\"Theologie\"".
     */
    private val daan get() = stub.account("daan@example.nl")!!.profile

    /** The profile tab's Plus slider, its four buttons and the header button to one's own profile. */
    @Test
    fun profileTabOpensItsScreens() {
        // Runs before signing in and before MainActivity starts; the wait below needs a suggestion
        // showing the album title.
        keepSuggestionsInAgeFilter()
        signInAs("daan@example.nl")
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        try {
            val main = c.get()
            waitFor("suggestion") { main.findViewById<TextView>(R.id.spotifyAlbumTitle)?.text == "Zondagmorgen" }
            main.findViewById<View>(R.id.profileTab).performClick()
            var pager: ViewPager? = null
            // The pager is looked up again on each poll because the tab's views may not exist yet.
            // Waiting for page 1 or higher shows that the slider advanced by itself.
            waitFor("slide") { pager = main.findViewById(R.id.dalvemexPlusViewPager); (pager?.currentItem ?: 0) >= 1 }
            // Only the pages the ViewPager has built are its children, so the check uses
            // containsAll rather than an exact list.
            val titles = (0 until pager!!.childCount).map { pager!!.getChildAt(it).findViewById<TextView>(R.id.plusTitle).text }
            assertTrue(titles.toString(), titles.containsAll(listOf("Meer likes per dag", "Onbeperkt berichten")))

            // Drains earlier start requests, so each nextStartedActivity in the loop belongs to
            // the click just made.
            while (shadowOf(main).nextStartedActivity != null) Unit
            // Each button opens HeaderActivity with its own fragment_id; settings is 2, as
            // SettingsTest's inHeader(2) also uses.
            for ((button, id) in listOf(R.id.settingsButton to 2, R.id.profileButton to 0, R.id.mediaButton to 1, R.id.dalvemexPlusButton to 3)) {
                main.findViewById<View>(button).performClick()
                val next = shadowOf(main).nextStartedActivity
                assertEquals(HeaderActivity::class.java.name, next.component?.className)
                assertEquals(id, next.getIntExtra("fragment_id", -1))
            }

            main.findViewById<View>(R.id.headerButton).performClick()
            val next = shadowOf(main).nextStartedActivity
            assertEquals(ProfileDetailActivity::class.java.name, next.component?.className)
            val detail = Robolectric.buildActivity(ProfileDetailActivity::class.java, next).setup()
            // A condition that is true at once just runs the work the activity posted during
            // setup.
            waitFor { true }
            val d = detail.get()
            assertEquals("Daan", d.findViewById<TextView>(R.id.headerTitle).text)
            assertEquals("Leraar", d.findViewById<TextView>(R.id.jobText).text)
            // The like buttons are hidden because the detail screen shows the signed-in user's own
            // profile.
            assertEquals(View.GONE, d.findViewById<View>(R.id.likeButtonsIncludeView).visibility)
            d.findViewById<View>(R.id.headerButton).performClick()
            assertTrue(d.isFinishing)
            detail.destroy()
        } finally {
            // In finally, so the main activity is torn down even when an assertion fails.
            c.pause().stop().destroy()
        }
    }

    /** Edit the fields, pickers and album (backing out of the search keeps it), then save; the stand-in holds the new profile. */
    @Test
    fun editProfileSavesTheNewValues() {
        signInAs("daan@example.nl")
        inHeader(0) { h ->
            assertEquals("Daan", h.findViewById<EditText>(R.id.editFirstName).text.toString())
            // pickRows takes row indices; the assertions below show church row 3 saved as
            // church_id 4 and study level row 2 saved as 3.
            h.findViewById<View>(R.id.editChurch).tapUp(); pickRows(3)
            h.findViewById<View>(R.id.editStudyLevel).tapUp(); pickRows(2)
            h.findViewById<View>(R.id.editChildren).tapUp(); pickRows(1)
            h.findViewById<View>(R.id.editLivingSituation).tapUp(); pickRows(2)
            h.findViewById<View>(R.id.editHobbiesInterests).tapUp(); pickRows(3)
            h.findViewById<View>(R.id.editLanguages).tapUp(); pickRows(2, 3)
            h.findViewById<EditText>(R.id.editBio).setText("Ik fiets graag.")
            h.findViewById<EditText>(R.id.editStudy).setText("Theologie")

            h.findViewById<View>(R.id.editAlbumButton).performClick()
            val request = shadowOf(h).nextStartedActivityForResult
            // The search is built as a separate activity from the intent the editor sent for a
            // result.
            val search = Robolectric.buildActivity(SpotifySearchActivity::class.java, request.intent).setup().get()
            search.findViewById<EditText>(R.id.spotifySearchField).setText("dijk")
            val results = search.findViewById<RecyclerView>(R.id.spotifySearchResults)
            waitFor("result") { results.findViewHolderForAdapterPosition(0) != null }
            results.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            assertTrue(search.isFinishing)
            // Robolectric does not route results between activities by itself, so the search's
            // result code and intent are handed to the editor here.
            shadowOf(h).receiveResult(request.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
            assertEquals("Polderkoor, Anneke Veld", h.findViewById<TextView>(R.id.spotifyAlbumArtist).text)
            h.findViewById<View>(R.id.editAlbumButton).performClick()
            // A cancelled second search must leave the album chosen before it in place.
            shadowOf(h).receiveResult(shadowOf(h).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
            assertEquals("Polderkoor, Anneke Veld", h.findViewById<TextView>(R.id.spotifyAlbumArtist).text)

            h.findViewById<View>(R.id.headerSaveButton).performClick()
            waitFor("saved") { h.isFinishing }
        }
        // Read after inHeader has finished, once the save has reached the server.
        val saved = listOf("bio", "study", "church_id", "study_level_id", "children", "living_situation", "languages", "hobbies", "favorite_album")
            .map { daan[it].toString() }
        assertEquals(listOf("\"Ik fiets graag.\"", "\"Theologie\"", "4", "3", "\"Ik heb geen kinderen\"", "\"Eigen woning\"",
            "\"Duits, Engels\"", "[1,2,3,4]", "\"7pXr2NcV4hJs9eLq1uTgBk\""), saved)
    }

    /** Job or study is required before sending; the server's first field error is shown. */
    @Test
    fun editProfileRefusesBadInput() {
        signInAs("daan@example.nl")
        inHeader(0) { h ->
            h.findViewById<EditText>(R.id.editJob).setText("")
            h.findViewById<EditText>(R.id.editStudy).setText("")
            h.findViewById<View>(R.id.headerSaveButton).performClick()
            // Checked without waiting, so this message comes from the editor's own check and
            // appears before any request.
            assertTrue("Er moet minimaal een baan of studie zijn geselecteerd" in dialogText())
            h.findViewById<EditText>(R.id.editStudy).setText("Theologie")
            h.findViewById<EditText>(R.id.editFirstName).setText(" ")
            // A blank first name passes the local check; the error below comes back from the
            // server.
            h.findViewById<View>(R.id.saveButton).performClick()
            waitFor("server error") { "Vul je voornaam in" in dialogText() }
            assertFalse(h.isFinishing)
            // The refused save left the stored name unchanged.
            assertEquals("Daan", daan["name"].asString)
        }
    }

    /** Song.search renews an expired token once, shows the error when the token service refuses too, and SpotifySearchActivity drops results of an outdated query. */
    @Test
    fun spotifySearchRenewsTokenAndDropsOutdatedResults() {
        // No sign-in is needed, because the search only talks to the Spotify endpoint.
        val s = start(SpotifySearchActivity::class.java)
        val field = s.findViewById<EditText>(R.id.spotifySearchField)
        field.setText("Licht")
        waitFor("results") { s.songs.size == 2 }
        // The next search is answered as unauthorized until a new token is fetched.
        stub.expireSpotifyTokens()
        field.setText("dijk")
        waitFor("results after new token") { s.songs.map { it.name } == listOf("Over de dijk") }
        // A Spotify that refuses the token too answers four times: the search, its renewal, and the retry that fetches a token again before searching.
        val refusing = MockWebServer().apply { repeat(4) { enqueue(MockResponse().setResponseCode(401)) }; start() }
        // The property is read when a request is made, so the redirect takes effect in the open
        // activity.
        System.setProperty("dalvemex.spotify.url", refusing.url("/").toString())
        field.setText("Licht")
        waitFor("error") { s.findViewById<View>(R.id.spotifyError).visibility == View.VISIBLE }
        assertEquals(4, refusing.requestCount)
        refusing.shutdown()
        // Restored so that the rest of this test, and later tests, reach the stub again.
        System.setProperty("dalvemex.spotify.url", stub.apiUrl + "spotify/")
        field.setText("fiets")
        // Replacing the query straight away makes any answer for "fiets" outdated.
        field.setText("fi")
        // Runs pending work and sleeps 50 ms twenty times, about one second, so that late answers
        // have time to arrive.
        repeat(20) { waitFor { true }; Thread.sleep(50) }
        // Empty because the "fiets" results were dropped and "fi" yielded no songs.
        assertEquals(0, s.songs.size)
    }
}
