/*
 * Drives the registration flow: RegisterStartActivity picks a gender, then
 * RegisterStepperContainerActivity leads through its steps, each behind a ViewPager page. The
 * steps are the name, birthday, church, job or study, bio, hobbies, email, photo, password and
 * terms, followed by a location request. All helpers read views through the stepper field, so each
 * test assigns it first and again after a recreate. Next is pressed through next(), which also
 * runs pending work, and refuses() asserts that a step stays put with a message. At the end the
 * stub server is checked for the stored account, profile values and avatar bytes.
 */
package nl.dalvemex.android

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getListAdapter
import com.afollestad.materialdialogs.list.getRecyclerView
import com.google.android.flexbox.FlexboxLayout
import java.io.File
import java.util.Calendar
import nl.dalvemex.android.activities.MainActivity
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.RegisterStepperContainerActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.Hobby
import nl.dalvemex.android.data.model.User
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class RegisterTest : AppTest() {
    /**
     * lateinit: every test must assign it before calling view, type, next or the pick helpers.
     */
    private lateinit var stepper: RegisterStepperContainerActivity
    private lateinit var photo: File

    private fun <T : View> view(id: Int) = stepper.findViewById<T>(id)
    private fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    /**
     * Joins the current and total step texts, which together read like "3/12".
     */
    private fun counter() = view<TextView>(R.id.stepperCurrentNumber).text.toString() + view<TextView>(R.id.stepperTotalNumber).text
    /**
     * Runs pending work after the click, so the page change or a refusal dialog is in place before
     * the next check.
     */
    private fun next() = view<View>(R.id.registerNextButton).performClick().also { waitFor { true } }

    /**
     * Sends a raw down/up pair at 0,0 instead of performClick; the picker fields in this test are
     * opened this way.
     */
    private fun tap(id: Int) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEach { view<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }

    /** Taps the picker field and, once the list is loaded, the item at [index]. */
    private fun pickFromList(field: Int, index: Int) {
        tap(field)
        // Evaluated again on each call: it returns null until the newest dialog is a
        // MaterialDialog whose list adapter is set and whose row at index is laid out.
        val row = { (latestDialog as? MaterialDialog)?.takeIf { it.getListAdapter() != null }?.getRecyclerView()?.findViewHolderForAdapterPosition(index) }
        waitFor("list") { row() != null }
        row()!!.itemView.performClick()
    }

    /**
     * month is zero-based, as DatePickerDialog takes it: pickDate(1995, 4, 12) is stored as
     * 1995-05-12.
     */
    private fun pickDate(year: Int, month: Int, day: Int) {
        tap(R.id.registerBirthdayField)
        (latestDialog as DatePickerDialog).apply {
            updateDate(year, month, day)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        waitFor { true }
    }

    private fun pickHobbies(vararg indices: Int) {
        val flex = view<FlexboxLayout>(R.id.hobbiesFlexLayout)
        // Six hobbies from the server must be shown before any can be tapped.
        waitFor("hobbies") { flex.childCount == 6 }
        // Indices are zero-based positions; picking 0, 2 and 4 is stored as hobbies [1,3,5].
        indices.forEach { flex.getChildAt(it).findViewById<View>(R.id.hobbyTextView).performClick() }
    }

    /** Picks [photo] from the gallery as the image picker would hand it back. */
    private fun pickPhoto() {
        // Written to the cache dir as a real 4×4 PNG, so that the stored avatar can be compared
        // byte for byte later.
        photo = File(stepper.cacheDir, "foto.png")
        photo.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        view<View>(R.id.registerPictureButton).performClick()
        val request = shadowOf(stepper).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, request.action)
        // The gallery result is fed straight back as a file Uri, as a picker would return it.
        shadowOf(stepper).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
    }

    /** Answers the location permission request of the last step, granting it when [granted]. */
    private fun answerLocation(granted: Boolean) {
        val ask = shadowOf(stepper).lastRequestedPermission
        // Grants the permission in the application shadow too, so that a later permission check by
        // the stepper agrees with the answer.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not call the callback itself, so the test invokes it with the request
        // code the stepper used.
        stepper.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
    }

    /** Presses Next and expects the step to stay, showing [message]. */
    private fun refuses(message: String) {
        val pager = view<ViewPager>(R.id.registerViewPager)
        // Remembers the page to prove below that Next did not advance.
        val step = pager.currentItem
        next()
        assertTrue(dialogText(), message in dialogText())
        assertEquals(step, pager.currentItem)
        // Dismissed so that the next dialogText reads a new dialog.
        latestDialog!!.dismiss()
    }

    /** Register with e-mail through every step, granting location when the last one asks; the server holds the account and avatar, then Splash -> Main. */
    @Test
    fun registerWithEmail() {
        val startScreen = start(RegisterStartActivity::class.java)
        // The women button is stored as gender 2 below; the men button in the rotation test gives
        // 1.
        startScreen.findViewById<View>(R.id.registerGenderWomenButton).performClick()
        assertEquals(RegisterStepperContainerActivity::class.java.name, nextStarted(startScreen))
        val c = Robolectric.buildActivity(RegisterStepperContainerActivity::class.java).setup()
        stepper = c.get()

        type(R.id.registerNameField, "Eva"); next()
        pickDate(1995, 4, 12); next()
        pickFromList(R.id.registerChurchField, 1); next()
        type(R.id.registerJobField, "Verpleegkundige")
        pickFromList(R.id.registerStudyLevelField, 1); next()
        type(R.id.registerBioField, "Ik wandel graag."); next()
        pickHobbies(0, 2, 4); next()
        type(R.id.registerEmailField, "eva@example.nl"); next()
        pickPhoto(); next()
        type(R.id.registerPasswordField, "geheim123"); next()
        view<View>(R.id.registerTermsCheckBox).performClick(); next()
        // Pressed on the last step, where the stepper asks for location.
        next()
        answerLocation(true)
        val locations = stepper.getSystemService(LocationManager::class.java)
        // The stepper is closed while the registration is on its way; the answer still opens Splash.
        synchronized(stub) {
            shadowOf(locations).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 52.09; longitude = 5.12 })
            waitFor { true }
            c.pause().stop().destroy()
        }

        var opened: String? = null
        // The start request is read from the destroyed stepper, which is where the registration
        // answer started Splash.
        waitFor("splash") { opened = nextStarted(stepper); opened != null }
        assertEquals(SplashActivity::class.java.name, opened)
        val account = stub.account("eva@example.nl")!!
        val p = account.profile
        assertEquals("geheim123", account.password)
        // Quotes are trimmed from JSON strings. Study level row 1 and church row 1 both give "2",
        // and the latitude is the simulated fix.
        assertEquals(listOf("Eva", "1995-05-12", "2", "Verpleegkundige", "2", "Ik wandel graag.", "[1,3,5]", "2", "52.09"),
            listOf("name", "date_of_birth", "gender", "job", "study_level_id", "bio", "hobbies", "church_id", "latitude").map { p[it].toString().trim('"') })
        // The uploaded avatar must hold exactly the bytes of the picked file.
        assertArrayEquals(photo.readBytes(), stub.media[account.avatar]?.bytes)

        val splash = start(SplashActivity::class.java)
        waitFor("main") { opened = nextStarted(splash); opened != null }
        assertEquals(MainActivity::class.java.name, opened)
        // Splash opened Main with the new account as the current user.
        assertEquals(account.id, User.current?.id)
    }

    /** The gender tapped without a current user is kept; after a rotation Next judges the step on screen and the step it shows gets the new name. */
    @Test
    fun genderAndStepsSurviveRotation() {
        // Cleared so that the gender has to be kept without a current user.
        User.current = null
        start(RegisterStartActivity::class.java).findViewById<View>(R.id.registerGenderMenButton).performClick()
        val c = Robolectric.buildActivity(RegisterStepperContainerActivity::class.java).setup()
        stepper = c.get()
        type(R.id.registerNameField, "Eva")
        // recreate returns a new activity instance, so the field is reassigned before the helpers
        // use it.
        stepper = c.recreate().get()
        next()
        // Next judged the name step restored after the rotation and moved on.
        assertEquals("3/12", counter())
        assertTrue(view<TextView>(R.id.birthdayText).text.startsWith("Welkom, Eva!"))
        assertEquals(1, User.current?.gender)
    }

    /** Each step's refusal, the counter and Back, and a server field error in "Kan niet registeren". */
    @Test
    fun stepsRefuseBadInputAndServerErrorsAreShown() {
        stepper = start(RegisterStepperContainerActivity::class.java)
        // A stepper started directly shows 2 of 12 on its first page.
        assertEquals("2/12", counter())
        refuses("Vul je voornaam in.")
        type(R.id.registerNameField, "Eva"); next()
        assertEquals("3/12", counter())
        view<View>(R.id.registerBackButton).performClick()
        assertEquals("2/12", counter())
        next()

        refuses("Kies je geboortedag")
        // Today minus 18 years plus one day is one day short of 18, so the birthday is refused;
        // Calendar months are zero-based like pickDate's.
        val young = Calendar.getInstance().apply { add(Calendar.YEAR, -18); add(Calendar.DAY_OF_MONTH, 1) }
        pickDate(young[Calendar.YEAR], young[Calendar.MONTH], young[Calendar.DAY_OF_MONTH])
        refuses("Je moet minimaal 18 jaar zijn om Dalvemex te gebruiken.")
        pickDate(1990, 0, 1); next()
        refuses("Kies je kerkstroming")
        tap(R.id.registerChurchField)
        waitFor("list") { latestDialog?.isShowing == true }
        val closed = latestDialog as MaterialDialog
        // Closes the church list with its positive button without choosing a row, so the step is
        // still empty.
        closed.getActionButton(WhichButton.POSITIVE).performClick()
        waitFor("closed") { !closed.isShowing }
        pickFromList(R.id.registerChurchField, 0); next()
        // The second tap built a new dialog rather than reopening the closed one.
        assertTrue(latestDialog !== closed)
        refuses("Vul minimaal een baan of studie in.")
        type(R.id.registerStudyField, "Rechten")
        // The hobbies step that Next builds is gone again before its list arrives.
        synchronized(stub) { next(); view<View>(R.id.registerBackButton).performClick() }
        // The hobby list is kept even though the step that asked for it was left.
        waitFor("hobbies kept") { Hobby.allHobbies.size == 6 }
        next()
        refuses("Vertel iets over jezelf.")
        type(R.id.registerBioField, "Hoi"); next()
        pickHobbies(0, 1)
        // Two hobbies are refused; the third tap below makes three.
        refuses("Vul 3 hobby's/interesses in")
        pickHobbies(2); next()
        // Lacks a top-level domain, so the format check refuses it.
        type(R.id.registerEmailField, "daan@example")
        refuses("Vul een geldig emailadres in.")
        // This address already belongs to an account on the stub, which leads to the server error
        // at the end.
        type(R.id.registerEmailField, "daan@example.nl"); next()
        refuses("Kies een profielfoto.")
        pickPhoto(); next()
        refuses("Kies een wachtwoord.")
        type(R.id.registerPasswordField, "geheim123"); next()
        refuses("Ga akkoord met de voorwaarden om verder te gaan.")
        view<View>(R.id.registerTermsCheckBox).performClick(); next()
        assertEquals("12/12", counter())

        // A 502 answer with an HTML body instead of the API's JSON.
        val page = MockWebServer().apply { enqueue(MockResponse().setResponseCode(502).setBody("<html><body>Bad Gateway</body></html>")); start() }
        System.setProperty("dalvemex.api.url", page.url("/").toString())
        next()
        answerLocation(false)
        // Waits until the page has received the one request and the latest dialog has closed.
        waitFor("error page") { page.requestCount == 1 && latestDialog?.isShowing == false }
        page.shutdown()
        serverUp()
        next()
        answerLocation(false)
        // The server refuses the taken address, and its field error is shown inside the "Kan niet
        // registeren" dialog.
        waitFor("error") { "Kan niet registeren" in dialogText() }
        assertTrue("Dit e-mailadres is al in gebruik" in dialogText())
        // The account count stays at 4 and no access token was stored.
        assertEquals(4, stub.accounts.size)
        assertNull(User.accessToken)
    }
}
