/*
 * Tests the settings (fragment 2) and Dalvemex Plus (fragment 3) screens of HeaderActivity against
 * the stub server. The settings tests change some profile values on the server behind the screen's
 * back and then check which of them a save overwrites. This shows that only the group of settings
 * that was edited is sent. The Plus tests pick an iDEAL bank in an AlertDialog, then check the
 * payment recorded by the stub and the checkout intent, or the toast when the stub is shut down.
 */
package nl.dalvemex.android

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView
import io.apptik.widget.MultiSlider
import nl.dalvemex.android.activities.RegisterStartActivity
import nl.dalvemex.android.activities.RemoveAccountDialogActivity
import nl.dalvemex.android.activities.SplashActivity
import nl.dalvemex.android.data.model.IdealIssuer
import nl.dalvemex.android.data.model.User
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {
    private val email = "daan@example.nl"
    /**
     * A getter, so every read returns the profile as the stub holds it now.
     */
    private val daan get() = stub.account(email)!!.profile

    /** Saving sends only the changed group (filters or notification switches). */
    @Test
    fun settingsSaveOnlyTheChangedGroup() {
        signInAs(email)
        inHeader(2) { h ->
            assertEquals("Dalvemex versie 2.0.5", h.findViewById<TextView>(R.id.dalvemexAppVersion).text)
            assertEquals("18 - 40", h.findViewById<TextView>(R.id.ageText).text)
            // Set on the server only; saving the filters must leave this 0, which shows the
            // notification switches were not sent.
            daan.addProperty("notifications_push", 0)
            h.findViewById<MultiSlider>(R.id.ageSlider).getThumb(0).value = 25
            // The screen shows 50km for slider value 10, and 50 is what the save stores.
            h.findViewById<MultiSlider>(R.id.distanceSlider).getThumb(0).value = 10
            assertEquals("50km", h.findViewById<TextView>(R.id.distanceText).text)
            h.findViewById<View>(R.id.headerSaveButton).performClick()
            waitFor("saved") { h.isFinishing }
        }
        // minimum_age comes from the moved thumb, while maximum_age keeps the 40 shown before.
        assertEquals(listOf(25, 40, 50, 0), listOf("minimum_age", "maximum_age", "maximum_distance", "notifications_push").map { daan[it].asInt })

        // Changed on the server; the notification save below must leave it at 30.
        daan.addProperty("minimum_age", 30)
        inHeader(2) { h ->
            h.findViewById<Switch>(R.id.emailSwitch).isChecked = false
            h.findViewById<View>(R.id.headerSaveButton).performClick()
            waitFor("saved") { h.isFinishing }
        }
        // notifications_push is back to 1, the screen's value, because the notification group was
        // sent whole; minimum_age stays 30 because the filters were not sent.
        assertEquals(listOf(0, 1, 30), listOf("notifications_email", "notifications_push", "minimum_age").map { daan[it].asInt })
    }

    /** A profile without preferred churches shows all churches; logging out ends the token at the server and starts SplashActivity. */
    @Test
    fun logoutEndsTheSession() {
        signInAs(email)
        // Kept before logout, so the token can be tried against the server afterwards.
        val token = User.accessToken
        User.current?.preferredChurches = null
        inHeader(2) { h ->
            assertEquals("Alle kerken", h.findViewById<TextView>(R.id.churchFilterButton).text)
            h.findViewById<View>(R.id.logoutButton).performClick()
            waitFor("splash") { shadowOf(h).nextStartedActivity?.component?.className == SplashActivity::class.java.name }
        }
        assertNull(User.accessToken)
        val check = Request.Builder().url(stub.apiUrl + "user").header("Authorization", "Bearer $token").build()
        // A fresh client without the app's stored token gets 401, so the token was ended at the
        // server, not just forgotten locally.
        assertEquals(401, OkHttpClient().newCall(check).execute().code())
    }

    /** RemoveAccountDialogActivity deletes the account, then Splash opens registration. */
    @Test
    fun removeAccountDeletesItAndReturnsToRegistration() {
        signInAs(email)
        inHeader(2) { h ->
            h.findViewById<View>(R.id.removeAccountButton).performClick()
            // The dialog activity is built from the intent the remove button sent.
            val dialog = Robolectric.buildActivity(RemoveAccountDialogActivity::class.java, shadowOf(h).nextStartedActivity).setup().get()
            dialog.findViewById<View>(R.id.removeAccountButton).performClick()
            var next: Intent? = null
            waitFor("splash") { next = shadowOf(dialog).nextStartedActivity; next != null }
            assertNull(stub.account(email))
            val splash = Robolectric.buildActivity(SplashActivity::class.java, next).setup().get()
            // With the account gone, Splash goes to registration.
            assertEquals(RegisterStartActivity::class.java.name, nextStarted(splash))
        }
    }

    /** Picks the bank in the dialog a Plus product button opens. */
    private fun buy(h: android.app.Activity, product: Int, bank: Int) {
        h.findViewById<View>(product).performClick()
        // Waits for the bank list dialog, which needs the issuers to be loaded.
        waitFor("banks") { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(bank)
    }

    /** The bank list loads; a product and a bank give a checkout URL that is opened; Plus is not granted. */
    @Test
    fun plusPurchaseOpensTheCheckout() {
        signInAs(email)
        inHeader(3) { h ->
            waitFor("issuers") { IdealIssuer.allIdealIssuers.size == 3 }
            buy(h, R.id.purchase_one_month, 1)
            var view: Intent? = null
            waitFor("checkout") { view = shadowOf(h).nextStartedActivity; view != null }
            assertEquals(Intent.ACTION_VIEW, view!!.action)
            val payment = stub.payments.single()
            assertEquals(listOf(email, "one_month", "ideal_POLD"), listOf("email", "product_id", "ideal_issuer_id").map { payment[it] })
            // The checkout URL is the stub's checkout path plus the id of the recorded payment.
            assertEquals(stub.apiUrl + "checkout/" + payment["id"], view!!.dataString)
            // Opening the checkout does not grant Plus by itself.
            assertFalse(stub.account(email)!!.hasPlus)
        }
    }

    /** A purchase that cannot reach the server shows its toast. */
    @Test
    fun plusPurchaseFailureShowsToast() {
        signInAs(email)
        inHeader(3) { h ->
            waitFor("issuers") { IdealIssuer.allIdealIssuers.isNotEmpty() }
            // Shut down after the issuers loaded, so only the purchase request fails.
            stub.shutdown()
            buy(h, R.id.purchase_one_week, 0)
            waitFor("toast") { ShadowToast.getTextOfLatestToast() == "Kan Dalvemex Plus niet aanschaffen" }
            // A failed purchase opens no checkout.
            assertNull(shadowOf(h).nextStartedActivity)
        }
    }
}
